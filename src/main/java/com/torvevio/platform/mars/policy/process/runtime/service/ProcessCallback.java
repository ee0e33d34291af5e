package com.torvevio.platform.mars.policy.process.runtime.service;

import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

/**
 * 规则实例正常运行完成后的回调，在返回值交给调用者之前执行
 */
@FunctionalInterface
public interface ProcessCallback {

  /**
   * @param context 已运行完成的规则实例上下文
   */
  void doInvocation(RuleRuntimeContext context);
}
