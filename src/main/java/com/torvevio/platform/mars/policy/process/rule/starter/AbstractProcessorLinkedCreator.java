/*
 * Base creator for nodes with exactly one outgoing line: it checks the node's nexts and wraps the
 * node and its single line in a one-element set of RuntimeProcessorLinked.
 */
package com.torvevio.platform.mars.policy.process.rule.starter;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeNexts;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeDelayNode;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.springframework.util.CollectionUtils;

/**
 * 创建单一线路的抽象类
 * 
 * 如果当前需要创建单一线路，则去继承这个对象
 */
public abstract class AbstractProcessorLinkedCreator<T extends RuntimeDelayNode> implements StarterRuleable<T> {

	@Override
	public Set<RuntimeProcessorLinked> createProcessorLinkeds(T currentNode, RuleRuntimeContext context) {
		Set<RuntimeNodeNexts> runtimeNodeNexts = currentNode.getNexts();
		// Both checks throw IllegalArgumentException through Validate, so a node with zero or
		// several outgoing lines stops creation instead of having one picked.
		Validate.isTrue(!CollectionUtils.isEmpty(runtimeNodeNexts),
				"未发现当前节点运行时[%s]存在任何后续连线，请检查!!", currentNode.getCode());
		Validate.isTrue(runtimeNodeNexts.size() == 1, "当前开始节点的运行时定义，只能由一条连线，请检查!!");
		RuntimeNodeNexts currentRuntimeNodeNext = runtimeNodeNexts.iterator().next();
		RuntimeProcessorLinked runtimeProcessorLinked = new RuntimeProcessorLinked(currentNode, currentRuntimeNodeNext);
		// A new mutable HashSet is built on each call.
		return Sets.newHashSet(runtimeProcessorLinked);
	}

}
