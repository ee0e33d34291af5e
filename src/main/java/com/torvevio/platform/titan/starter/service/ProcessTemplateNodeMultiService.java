/*
 * Declares a single operation: saving a template node's multi-instance settings against that node
 * and returning the saved settings entity.
 */
package com.torvevio.platform.titan.starter.service;

import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateNodeMultiEntity;

public interface ProcessTemplateNodeMultiService {

    /**
     * 保存流程节点的多实例配置
     *
     * @param processTemplateNodeEntity  流程节点
     * @param processTemplateNodeMultiEntity  多实例配置
     */
    ProcessTemplateNodeMultiEntity save(ProcessTemplateNodeEntity processTemplateNodeEntity, ProcessTemplateNodeMultiEntity processTemplateNodeMultiEntity);
}
