/*
 * Top-level contract for rule executors: each implementation reports the one node type it handles
 * through getType and runs that node's logic in doProcess, given the node, the rule context, the
 * runtime node list and the processor chain.
 */
package com.torvevio.platform.mars.policy.process.rule;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

/**
 * 规则执行器顶级接口
 */
public interface Ruleable<T extends RuntimeNode> {

  /**
   * 实现类必须实现这个方法，返回当前执行器所支持的节点类型（一个执行器，只能支持一种节点）
   * 
   */
  default int getType() {
    // Reached only when an implementation neither overrides getType nor inherits an override; the
    // runtime class name goes into the message to identify that executor.
    Class<?> clazz = this.getClass();
    String className = clazz.getName();
    throw new IllegalArgumentException(String.format("当前节点执行器[%s]，并没有正确指定其所支持的节点类型，请检查!!", className));
  }

  /**
   * 进行当前节点的执行逻辑
   * 
   * @param currentNode            节点定义对象
   * @param context                规则执行的上下文对象
   * @param runtimeProcessorLinked 运行时节点链表
   * @param processChain           节点运行器链表
   */
  public void doProcess(T currentNode, RuleRuntimeContext context,
      RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain);
}
