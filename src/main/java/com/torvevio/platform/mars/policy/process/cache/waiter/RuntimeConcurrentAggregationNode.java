/*
 * Runtime node that joins concurrent branches: a delay node that keeps the default zero delay, and
 * maps an entity by passing its own class to the shared mapping helper.
 */
package com.torvevio.platform.mars.policy.process.cache.waiter;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

/**
 * 运行时的合并分叉执行节点
 */
public class RuntimeConcurrentAggregationNode extends RuntimeDelayNode implements Mappable<RuleNodeEntity, RuntimeConcurrentAggregationNode> {

    @Override
    public RuntimeConcurrentAggregationNode mappingTransform(RuleNodeEntity source) {
        return RuntimeDelayNode.doMappingTransform(RuntimeConcurrentAggregationNode.class, source);
    }

}
