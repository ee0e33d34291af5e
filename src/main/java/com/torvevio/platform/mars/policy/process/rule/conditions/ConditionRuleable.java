package com.torvevio.platform.mars.policy.process.rule.conditions;

import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeConditionNode;
import com.torvevio.platform.mars.policy.process.rule.starter.StarterRuleable;

/**
 * 判断逻辑的条件节点
 */
public interface ConditionRuleable<T extends RuntimeConditionNode> extends StarterRuleable<T> {
}
