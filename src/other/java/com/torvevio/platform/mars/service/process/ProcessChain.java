package com.torvevio.platform.mars.service.process;

import java.util.Map;

/**
 * 处理链接口。
 */
public interface ProcessChain {

  /**
   * 进行下一个节点的运行处理。
   * 
   * @param invokeParams
   *            返回参数。
   */
  default void doProcessNode(Map<String, Object> invokeParams) {
    // These two defaults call each other, so an implementation must override at least one, or
    // calls recurse until StackOverflowError.
    doProcessNode(invokeParams, null);
  }

  /**
   * 进行下一个节点的运行处理。
   * 
   * @param invokeParams
   *            返回参数。
   * @param invocation
   *            调用函数。
   */
  default void doProcessNode(Map<String, Object> invokeParams, ProcessChainInvocation invocation) {
    doProcessNode(invokeParams);
  }
}
