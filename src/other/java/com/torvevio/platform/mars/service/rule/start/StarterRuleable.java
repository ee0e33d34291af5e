package com.torvevio.platform.mars.service.rule.start;

import com.torvevio.platform.mars.service.rule.Ruleable;

/**
 * 规则开始节点处理器
 *
 */
public interface StarterRuleable extends Ruleable {
}
