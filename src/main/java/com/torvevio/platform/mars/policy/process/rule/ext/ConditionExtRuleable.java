package com.torvevio.platform.mars.policy.process.rule.ext;

import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeConditionExtNode;
import com.torvevio.platform.mars.policy.process.rule.starter.StarterRuleable;

/**
 * 自定义节点接口类型。如果想完成自定义节点开发，自定义节点开发时，必须实现此接口
 */
public interface ConditionExtRuleable<T extends RuntimeConditionExtNode> extends StarterRuleable<T> {

}
