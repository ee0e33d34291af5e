/*
 * Runtime node for branch execution: a delay node that never waits, mapping an entity through the
 * shared helper with its own class.
 */
package com.torvevio.platform.mars.policy.process.cache.waiter;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

/**
 * 分支执行的节点
 **/
public class RuntimeParallelBranchNode extends RuntimeDelayNode implements Mappable<RuleNodeEntity, RuntimeParallelBranchNode> {
    @Override
    public RuntimeParallelBranchNode mappingTransform(RuleNodeEntity source) {
        return RuntimeDelayNode.doMappingTransform(RuntimeParallelBranchNode.class, source);
    }
}
