/*
 * Runtime start node that asks to be reloaded as a start node, still reports zero delay because
 * realDelayed stays false, and maps an entity through the shared helper with its own class.
 */
package com.torvevio.platform.mars.policy.process.cache.waiter;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

/**
 * 运行时的起始节点
 *
 */
public class RuntimeStartNode extends RuntimeDelayNode implements Mappable<RuleNodeEntity, RuntimeStartNode> {

    @Override
    public boolean reloadStartNode() {
        return true;
    }

    @Override
    public RuntimeStartNode mappingTransform(RuleNodeEntity source) {
        return RuntimeDelayNode.doMappingTransform(RuntimeStartNode.class, source);
    }
}
