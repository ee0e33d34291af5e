/*
 * Handler for timer nodes. It reports the TIMER node type, maps to RuntimeTimerNode and, when
 * processed, hands control straight to the chain.
 */
package com.torvevio.platform.mars.policy.process.rule.waiter;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeTimerNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.rule.starter.AbstractProcessorLinkedCreator;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import org.springframework.stereotype.Component;

/**
 * 延迟等待（计时）节点的执行器。计时节点到达后进入延迟队列，到期后由本执行器沿其唯一的后续连线建立新的过程链
 */
@Component("_TimerRuleable")
public class TimerRuleable<T extends RuntimeTimerNode> extends AbstractProcessorLinkedCreator<RuntimeTimerNode> {

  @Override
  public int getType() {
    return RuntimeNodeType.TIMER.getValue();
  }

  @Override
  public void doProcess(RuntimeTimerNode currentNode, RuleRuntimeContext context,
      RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
    // No context params are read or changed here, so the values a timer node receives reach the
    // following nodes untouched.
    processChain.doProcessNode(context, runtimeProcessorLinked);
  }

  @Override
  public Class<RuntimeTimerNode> mapping() {
    return RuntimeTimerNode.class;
  }
}
