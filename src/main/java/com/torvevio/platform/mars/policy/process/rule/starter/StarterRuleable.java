/*
 * Defines the rule contract for a flow's first node. getType is fixed to BEGIN, and implementers
 * supply createProcessorLinkeds, which converts the node's outgoing connections into the links the
 * executor uses to reach the next node.
 */
package com.torvevio.platform.mars.policy.process.rule.starter;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeDelayNode;
import com.torvevio.platform.mars.policy.process.rule.Ruleable;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.util.Set;

/**
 * 流程的开始处理逻辑，在流程中的第一个被执行的节点即开始
 */
public interface StarterRuleable<T extends RuntimeDelayNode> extends Ruleable<T> {
	/**
	 * 返回计算规则的类型声明
	 * 
	 * @return 参见{@link com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType}
	 */
	@Override
	public default int getType() {
		// The value is fixed here, so start rules are classified by this interface rather than by
		// each implementation.
		return RuntimeNodeType.BEGIN.getValue();
	}

	/**
	 * 返回开始节点的出口连线记录对象，通过连线对象中继续找到后续被执行的下一个节点
	 * 
	 * @param currentNode
	 *            当前规则的定义节点
	 * @param context
	 *            执行规则的定义节点中创建的运行时环境对象
	 * @return 规则节点的出口连线对象集合
	 */
	public Set<RuntimeProcessorLinked> createProcessorLinkeds(T currentNode, RuleRuntimeContext context);
}
