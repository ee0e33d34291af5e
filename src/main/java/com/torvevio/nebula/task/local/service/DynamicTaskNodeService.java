package com.torvevio.nebula.task.local.service;

import com.torvevio.nebula.task.local.service.scheduler.DynamicNode;

import java.util.List;

/**
 * 动态任务节点服务接口
 */
public interface DynamicTaskNodeService {

    /**
     * 当前租户的主节点
     *
     * @return 当前租户的主节点
     */
    public DynamicNode findMasterByCurrentTenantCode();

    /**
     * 当前租户的节点
     *
     * @return 当前租户的节点
     */
    public List<DynamicNode> findNodesByCurrentTenantCode();

    /**
     * 引擎节点信息
     *
     * @return 节点实例
     */
    public DynamicNode findCurrentNode();
}
