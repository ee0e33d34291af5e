package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateListenerEntity;

import java.util.List;
import java.util.Set;

/**
 * Template listeners are created and updated as a set per template. The lookup by process
 * definition id, target id and event returns a List, so several listeners can share one target and
 * event.
 */
public interface ProcessTemplateListenerService {

    /**
     * 为模板创建监听
     *
     * @param processTemplate  流程定义
     * @param processTemplateListenerEntities   操作实体
     */
    void create(ProcessTemplateEntity processTemplate, Set<ProcessTemplateListenerEntity> processTemplateListenerEntities);

    /**
     * 更新
     *
     * @param processTemplate  流程定义
     * @param processTemplateListenerEntities 操作实体
     */
    void update(ProcessTemplateEntity processTemplate, Set<ProcessTemplateListenerEntity> processTemplateListenerEntities);

    /**
     * 通过流程模板id 查询监听器
     *
     * @param id 模板id
     * @return 检测器详情
     */
    Set<ProcessTemplateListenerEntity> findDetailsByProcessTemplateId(String id);

    /**
     * 查询指定流程指定监听器
     * @return
     * @param processDefinitionId 流程定义id
     * @param targetId 目标id
     * @param event 事件
     */
    List<ProcessTemplateListenerEntity> findDetailsByProcessDefinitionIdAndTargetIdAndEvent(String processDefinitionId, String targetId, String event);
}
