package com.torvevio.platform.mars.policy.process.runtime.service;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

/**
 * 规则实例运行到结束节点时的回调（每到达一个结束节点执行一次）
 */
@FunctionalInterface
public interface EndRuleableCallback {

  /**
   * @param endNode 到达的结束节点
   * @param context 规则实例上下文
   */
  void doEnd(RuntimeNode endNode, RuleRuntimeContext context);
}
