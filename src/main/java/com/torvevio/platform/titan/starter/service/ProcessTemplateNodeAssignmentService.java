package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeAssignmentEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;

/**
 * A node has a single assignment configuration. create and update take the node together with that
 * configuration. The lookup by process definition id and node id returns one entity rather than a
 * collection.
 */
public interface ProcessTemplateNodeAssignmentService {

    /**
     * 为流程节点创建分配配置
     *
     * @param processTemplateNodeEntity  流程节点
     * @param processTemplateNodeAssignmentEntity  流程分配配置
     */
    void create(ProcessTemplateNodeEntity processTemplateNodeEntity, ProcessTemplateNodeAssignmentEntity processTemplateNodeAssignmentEntity);

    /**
     * 更新流程节点的分配配置
     *
     * @param processTemplateNodeEntity  流程节点
     * @param processTemplateNodeAssignmentEntity  流程分配配置
     */
    void update(ProcessTemplateNodeEntity processTemplateNodeEntity, ProcessTemplateNodeAssignmentEntity processTemplateNodeAssignmentEntity);

    /**
     * 通过流程定义id跟节点id查询分配策略
     *
     * @param id 流程定义id
     * @param processTemplateNodeId processTemplateNodeId
     * @return 分配策略
     */
    ProcessTemplateNodeAssignmentEntity findDetailsByProcessDefinitionIdAndProcessNodeId(String id, String processTemplateNodeId);

}
