package com.torvevio.platform.mars.policy.process.executor;

import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

/**
 * cde生命周期的委托执行管理器
 * 基于责任链模式实现的对整个决策树进行的流程流转
 */
public interface ProcessorChain {
    /**
     * 负责回调权力委托接口，执行下一个节点
     *
     * @param context 规则运行时上下文
     * @param runtimeProcessorLinked runtime的链路
     */
    void doProcessNode(RuleRuntimeContext context, RuntimeProcessorLinked runtimeProcessorLinked);
}
