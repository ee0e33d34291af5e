/*
 * Contract for node executors: mapping() names the node class an executor handles, and
 * TimerNotifyRunnable matches it by exact class; doProcess() runs one node inside a processor link
 * and chain.
 */
package com.torvevio.platform.mars.policy.process.rule;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

public abstract interface Ruleable<T extends RuntimeNode> {
	public abstract Class<T> mapping();

	/**
	 * The default getType() always throws IllegalArgumentException naming the implementing class,
	 * so any executor that is asked for its type must override it.
	 */
	default public int getType() {
		Class<?> clazz = getClass();
		String className = clazz.getName();
		// 默认实现直接抛出异常，提示用户进行检查
		throw new IllegalArgumentException(String.format("当前节点执行器[%s]，并没有正确指定其所支持的节点类型，请检查!!", new Object[] { className }));
	}

	public abstract void doProcess(T node, RuleRuntimeContext ruleRuntimeContext,
			RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processorChain);

}
