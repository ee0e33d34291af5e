package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;

import java.util.List;
import java.util.Set;

/**
 * <p>流程模板节点相关的service接口</p>
 *
 */
public interface ProcessTemplateNodeService {

    /**
     * 对流程模板下的节点信息进行保存
     *
     * @param processTemplate 流程模板对象信息
     * @param nodes           页面传递过来的节点信息
     */
    void create(ProcessTemplateEntity processTemplate, Set<ProcessTemplateNodeEntity> nodes);

    /**
     * 对流程模板下的节点信息进行更新
     *
     * @param processTemplate 流程模板对象信息
     * @param nodes           页面传递的节点信息列表
     */
    void update(ProcessTemplateEntity processTemplate, Set<ProcessTemplateNodeEntity> nodes);

    /**
     * 根据流程模板ID和流程节点ID查询
     *
     * @param processTemplateId 流程模板ID
     * @param processNodeId     节点ID
     * @return 根据条件查询到的节点信息
     */
    ProcessTemplateNodeEntity findByProcessTemplateIdAndProcessNodeId(String processTemplateId, String processNodeId);

    /**
     * 根据ID信息查询到节点详情
     *
     * @param processTemplateId 流程模板ID
     * @param processNodeId     流程节点ID
     * @return 根据条件查询到的模板与节点的对应关系
     */
    ProcessTemplateNodeEntity findDetailByProcessTemplateIdAndProcessNodeId(String processTemplateId, String processNodeId);

    /**
     * 查询指定流程中，所有可能存在的流程中的所有节点信息
     *
     * @param processTemplateId 流程的ID
     * @return 返回流程中所有可能存在的节点以及连线中的节点
     */
    Set<ProcessTemplateNodeEntity> findDetailsByProcessTemplateId(String processTemplateId);

    /**
     * 根据流程ID及是否已取消查询模板与节点的对应关系
     *
     * @param processTemplateId 流程ID
     * @param cancelFlag        是否已取消
     * @return 根据条件查询到的模板与节点的关系列表
     */
    List<ProcessTemplateNodeEntity> findByProcessTemplateIdAndCancelFlag(String processTemplateId, boolean cancelFlag);

    /**
     * 根据流程ID查询流程模板与流程节点的关系
     *
     * @param processTemplateId 流程ID
     * @return 根据条件查询到的流程模板与流程节点的关系列表
     */
    List<ProcessTemplateNodeEntity> findByProcessTemplateId(String processTemplateId);

    /**
     * 根据流程的ID，查询流程当前正在等待执行的节点
     *
     * @param processInstanceId 流程实例的ID
     * @return 返回流程当前正在等待执行的节点
     */
    Set<ProcessTemplateNodeEntity> findCurrentNodesByProcessInstanceId(String processInstanceId);
}
