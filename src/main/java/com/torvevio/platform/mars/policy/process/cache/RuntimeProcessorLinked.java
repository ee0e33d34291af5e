/*
 * Tracks one chain of processing: founder and foundNext are fixed at construction, while the
 * current node and the terminator change as the chain advances.
 */
package com.torvevio.platform.mars.policy.process.cache;

/**
 * 规则实例运行中的一条过程链：从一个可启动节点（founder）沿它的一条连线（foundNext）出发，
 * 依次推进当前节点（currentNode），直到在下一个可启动节点或者结束节点处终止（terminator）
 */
public class RuntimeProcessorLinked {

  private final RuntimeNode founder;

  private final RuntimeNodeNexts foundNext;

  /**
   * volatile so that a value written by one thread is seen by the next thread that reads it; both
   * mutable fields start null until they are set.
   */
  private volatile RuntimeNode currentNode;

  private volatile RuntimeNode terminator;

  public RuntimeProcessorLinked(RuntimeNode founder, RuntimeNodeNexts foundNext) {
    this.founder = founder;
    this.foundNext = foundNext;
  }

  public RuntimeNode getFounder() {
    return founder;
  }

  public RuntimeNodeNexts getFoundNext() {
    return foundNext;
  }

  public RuntimeNode getCurrentNode() {
    return currentNode;
  }

  public void setCurrentNode(RuntimeNode currentNode) {
    this.currentNode = currentNode;
  }

  public RuntimeNode getTerminator() {
    return terminator;
  }

  public void setTerminator(RuntimeNode terminator) {
    this.terminator = terminator;
  }
}
