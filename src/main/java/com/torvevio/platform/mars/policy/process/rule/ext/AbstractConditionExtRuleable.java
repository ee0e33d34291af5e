/*
 * Base for custom condition nodes. Subclasses supply one link through createProcessorLinked and an
 * ext type through mappingExtType. The final methods fix the node type to CUSTOM_CONDITION, wrap
 * the link in a one-element set, and forward it unchanged to the processor chain.
 */
package com.torvevio.platform.mars.policy.process.rule.ext;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeConditionExtNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.util.Set;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.Validate;

/**
 * 规则自定义条件节点的抽象基类
 */
public abstract class AbstractConditionExtRuleable implements ConditionExtRuleable<RuntimeConditionExtNode> {

    public abstract int mappingExtType();

    public abstract RuntimeProcessorLinked createProcessorLinked(RuntimeConditionExtNode currentNode,
        RuleRuntimeContext context);

    @Override
    public final Set<RuntimeProcessorLinked> createProcessorLinkeds(RuntimeConditionExtNode currentNode,
        RuleRuntimeContext context) {
        RuntimeProcessorLinked runtimeProcessorLinked = createProcessorLinked(currentNode, context);
        // A subclass returning null fails here with a validation error instead of passing an empty
        // set onward.
        Validate.notNull(runtimeProcessorLinked, "创建链路为空，请检查返回链路信息");
        return Sets.newHashSet(runtimeProcessorLinked);
    }

    @Override
    public final Class<RuntimeConditionExtNode> mapping() {
        // Final and null, so no subclass can declare a node class through this method.
        return null;
    }

    @Override
    public final void doProcess(RuntimeConditionExtNode currentNode, RuleRuntimeContext context,
        RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
        processChain.doProcessNode(context, runtimeProcessorLinked);
    }

    @Override
    public final int getType() {
        return RuntimeNodeType.CUSTOM_CONDITION.getValue();
    }
}
