/*
 * Runs when a rule instance reaches an end node: it calls the context's end callback, if one is
 * set, and then passes control back to the process chain with the same linked chain.
 */
package com.torvevio.platform.mars.policy.process.rule.end;

import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.end.RuntimeEndNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.RuleRunTimeStatus;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.torvevio.platform.mars.policy.process.runtime.service.EndRuleableCallback;

import org.springframework.stereotype.Component;

/**
 * 结束节点的执行器：执行调用者设定的结束回调（如有），然后交回过程链，由过程链完成规则实例的收尾（返回值、状态、唤醒请求线程）
 */
@Component("simpleEndRuleable")
public class SimpleEndRuleable<T extends RuntimeEndNode> implements EndRuleable<RuntimeEndNode> {

  @Override
  public void doProcess(RuntimeEndNode currentNode, RuleRuntimeContext context,
      RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
    EndRuleableCallback callback = context.getEndRuleableCallback();
    // The callback runs only while the status is NORMAL, so an instance already in another status
    // skips it but still goes on to the chain below.
    if (callback != null && context.getStatus() == RuleRunTimeStatus.NORMAL) {
      callback.doEnd(currentNode, context);
    }
    // Reached in every case, with or without a callback.
    processChain.doProcessNode(context, runtimeProcessorLinked);
  }

  @Override
  public String description() {
    return "默认的结束节点处理器";
  }

  @Override
  public Class<RuntimeEndNode> mapping() {
    return RuntimeEndNode.class;
  }
}
