/*
 * End-node handler with no logic of its own: doProcessNode only forwards to the chain, and
 * description returns a fixed label.
 */
package com.torvevio.platform.mars.service.rule.end;

import com.torvevio.platform.mars.service.cache.RuntimeNode;
import com.torvevio.platform.mars.service.process.ProcessChain;
import com.torvevio.platform.mars.service.process.RuleRuntimeContext;

import org.springframework.stereotype.Component;

/**
 * 简易结束节点处理器
 *
 */
@Component("SimpleEndRuleable")
public class SimpleEndRuleable implements EndRuleable {
    @Override
    public void doProcessNode(RuntimeNode currentNode, RuleRuntimeContext context, ProcessChain processChain) {
        processChain.doProcessNode(null);
    }

    @Override
    public String description() {
        // Fixed label meaning "default end node handler".
        return "默认的结束节点处理器";
    }
}
