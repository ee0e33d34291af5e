package com.torvevio.platform.mars.service.rule.conditions;

import com.torvevio.platform.mars.service.rule.Ruleable;

/**
 * 规则的条件判断处理
 *
 */
public interface ConditionRuleable extends Ruleable {
}
