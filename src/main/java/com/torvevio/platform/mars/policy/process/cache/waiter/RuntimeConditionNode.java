/*
 * Runtime condition node: a delay node that never really waits because realDelayed stays false,
 * and maps an entity through the shared helper with its own class.
 */
package com.torvevio.platform.mars.policy.process.cache.waiter;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

/**
 * 运行时的条件判断节点
 *
 */
public class RuntimeConditionNode extends RuntimeDelayNode implements Mappable<RuleNodeEntity, RuntimeConditionNode> {
    @Override
    public RuntimeConditionNode mappingTransform(RuleNodeEntity source) {
        return RuntimeDelayNode.doMappingTransform(RuntimeConditionNode.class, source);
    }
}
