package com.torvevio.platform.mars.policy.process.runtime;

import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

/**
 * 规则定义过程链的成功结束结果处理接口
 */
@FunctionalInterface
public interface ProcessChainInvocation {

  /**
   * 处理当前执行成功的过程链的执行结果
   * 
   * @param context
   *          当前规则执行上下文信息
   */
  void success(RuleRuntimeContext context);
}
