/*
 * Base for custom parallel-branch extension handlers. Subclasses supply only an extension type
 * number. The node type, the null mapping class and the pass-through processing are final, so
 * every subclass shares them.
 */
package com.torvevio.platform.mars.policy.process.rule.ext;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeParallelBranchExtNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

/**
 * 规则自定义A/B并行分支节点的抽象基类，子类通过mappingExtType标识自己支持的扩展类型，
 * 并通过createProcessorLinkeds给出要并行运行的过程链
 */
public abstract class AbstractParallelBranchExtRuleable implements ParallelBranchExtRuleable<RuntimeParallelBranchExtNode> {

    /**
     * Each subclass returns the number of the extension type it handles.
     */
    public abstract int mappingExtType();

    @Override
    public final Class<RuntimeParallelBranchExtNode> mapping() {
        return null;
    }

    @Override
    public final void doProcess(RuntimeParallelBranchExtNode currentNode, RuleRuntimeContext context,
        RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
        // Does no work on the node itself; control goes straight on through the chain with the
        // same linked process.
        processChain.doProcessNode(context, runtimeProcessorLinked);
    }

    @Override
    public final int getType() {
        return RuntimeNodeType.CUSTOM_CONCURRENCY.getValue();
    }
}
