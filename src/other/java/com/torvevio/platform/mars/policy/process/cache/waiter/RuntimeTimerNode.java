/*
 * Runtime timer node: a delay node that really waits, timerCount seconds from its first delay
 * query, and maps an entity through the shared helper using its own class.
 */
package com.torvevio.platform.mars.policy.process.cache.waiter;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

/**
 * 运行时的定时器节点
 *
 */
public class RuntimeTimerNode extends RuntimeDelayNode implements Mappable<RuleNodeEntity, RuntimeTimerNode> {

    @Override
    public boolean realDelayed() {
        return true;
    }

    @Override
    public RuntimeTimerNode mappingTransform(RuleNodeEntity source) {
        return doMappingTransform(RuntimeTimerNode.class, source);
    }
}
