/*
 * Condition handler that evaluates nothing: it ignores the node and the context and hands control
 * straight back to the chain.
 */
package com.torvevio.platform.mars.service.rule.conditions;

import com.torvevio.platform.mars.service.cache.RuntimeNode;
import com.torvevio.platform.mars.service.process.ProcessChain;
import com.torvevio.platform.mars.service.process.RuleRuntimeContext;

import org.springframework.stereotype.Component;

/**
 * 简易条件处理<br/>
 *
 */
@Component("simpleConditionRuleable")
public class SimpleConditionRuleable implements ConditionRuleable {

    @Override
    public void doProcessNode(RuntimeNode currentNode, RuleRuntimeContext context, ProcessChain processChain) {
        // Every call continues the chain, so this handler can never stop execution at a condition.
        processChain.doProcessNode(null);
    }
}
