package com.torvevio.platform.mars.service.rule;

import com.torvevio.platform.mars.service.cache.RuntimeNode;
import com.torvevio.platform.mars.service.process.ProcessChain;
import com.torvevio.platform.mars.service.process.RuleRuntimeContext;

/**
 * 运行时期，规则处理器接口
 *
 */
@FunctionalInterface
public interface Ruleable {

    /**
     * 规则处理逻辑
     *
     * @param currentNode  当前执行的节点
     * @param context      当前执行的上下文
     * @param processChain 当前执行的责任链
     */
    void doProcessNode(RuntimeNode currentNode, RuleRuntimeContext context, ProcessChain processChain);
}
