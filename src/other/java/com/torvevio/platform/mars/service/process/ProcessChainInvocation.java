package com.torvevio.platform.mars.service.process;

/**
 * 流程链调用接口声明。
 */
@FunctionalInterface
public interface ProcessChainInvocation {

  /**
   * 当链器调用成功时调用该方法。
   * 
   * @param context
   */
  public void success(RuleRuntimeContext context);
}
