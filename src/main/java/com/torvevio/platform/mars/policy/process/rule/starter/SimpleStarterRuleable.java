/*
 * Runs the start node of a rule flow. doProcess checks that every input declared non-nullable has
 * a value in the context parameters, then passes control to the processor chain.
 * createProcessorLinkeds turns the start node's single outgoing connection into the one link the
 * chain follows. Because the class implements StarterRuleable with RuntimeStartNode, it inherits
 * the BEGIN type.
 */
package com.torvevio.platform.mars.policy.process.rule.starter;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeNexts;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeParams;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeStartNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 策略规则流程开始执行的基本逻辑执行模式
 */
@Component("simpleStarterRuleable")
public class SimpleStarterRuleable<T extends RuntimeStartNode> implements StarterRuleable<RuntimeStartNode> {

	@Override
	public void doProcess(RuntimeStartNode currentNode, RuleRuntimeContext context, RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
		Set<RuntimeNodeParams> runtimeNodeParams = currentNode.getInputs();
		Map<String, Object> contextParamMapping = context.getParams();
		if (runtimeNodeParams != null) {
			for (RuntimeNodeParams nodeParam : runtimeNodeParams) {
				boolean nullable = nodeParam.getNullable();
				String contextParamName = nodeParam.getContextParamName();
				// A missing key and a key mapped to null both fail here. For example, an input
				// named orderId with nullable false and no orderId entry stops the flow before any
				// later node runs.
				if (!nullable && (contextParamMapping.get(contextParamName) == null)) {
					throw new IllegalArgumentException(String.format("本规则实例要求[%s]作为入参，但是在运行开始时的检测中，并为发现该参数传入，请检查调用时的传参!!", contextParamName));
				}
			}
		}
		processChain.doProcessNode(context, runtimeProcessorLinked);
	}

	@Override
	public Set<RuntimeProcessorLinked> createProcessorLinkeds(RuntimeStartNode currentNode, RuleRuntimeContext context) {
		Set<RuntimeNodeNexts> runtimeNodeNexts = currentNode.getNexts();
		Validate.isTrue(!CollectionUtils.isEmpty(runtimeNodeNexts), "未发现当前节点运行时[%s]存在任何后续连线，请检查!!", currentNode.getCode());
		// Zero links fails the check above and two or more fail this one, so a start node always
		// yields exactly one link.
		Validate.isTrue(runtimeNodeNexts.size() == 1, "当前开始节点的运行时定义，只能由一条连线，请检查!!");

		RuntimeNodeNexts currentRuntimeNodeNext = runtimeNodeNexts.iterator().next();
		RuntimeProcessorLinked runtimeProcessorLinked = new RuntimeProcessorLinked(currentNode, currentRuntimeNodeNext);
		return Sets.newHashSet(runtimeProcessorLinked);
	}

	@Override
	public Class<RuntimeStartNode> mapping() {
		return RuntimeStartNode.class;
	}
}
