/*
 * Rule for merge (aggregation) nodes that waits for every parallel branch before continuing.
 * createProcessorLinkeds compares the linkeds already recorded in the context that end at this
 * node with the definition's incoming lines to the node. It returns null while any are missing,
 * and once all have arrived it defers to the single-outgoing-line creation of
 * AbstractProcessorLinkedCreator; doProcess simply hands the chosen linked back to the chain.
 */
package com.torvevio.platform.mars.policy.process.rule.waiter;

import com.torvevio.platform.mars.policy.process.cache.RuntimeDefinition;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeNexts;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.RuntimeProcessorLinked;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeConcurrentAggregationNode;
import com.torvevio.platform.mars.policy.process.executor.ProcessorChain;
import com.torvevio.platform.mars.policy.process.rule.starter.AbstractProcessorLinkedCreator;
import com.torvevio.platform.mars.policy.process.rule.starter.StarterRuleable;
import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;
import com.torvevio.platform.mars.policy.process.runtime.service.RuntimeNodeNextsService;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 聚合节点的流程图到达规则（也就是可以寻找的规则）
 */
@Component("_ConcurrentAggregationRuleable")
public class ConcurrentAggregationRuleable<T extends RuntimeConcurrentAggregationNode>
		extends AbstractProcessorLinkedCreator<RuntimeConcurrentAggregationNode> implements StarterRuleable<RuntimeConcurrentAggregationNode> {
	@Autowired
	private RuntimeNodeNextsService runtimeNodeNextsService;

	@Override
	public int getType() {
		return RuntimeNodeType.MERGE.getValue();
	}

	@Override
	public void doProcess(RuntimeConcurrentAggregationNode currentNode, RuleRuntimeContext context,
			RuntimeProcessorLinked runtimeProcessorLinked, ProcessorChain processChain) {
		processChain.doProcessNode(context, runtimeProcessorLinked);
	}

	@Override
	public Set<RuntimeProcessorLinked> createProcessorLinkeds(RuntimeConcurrentAggregationNode currentNode,
			RuleRuntimeContext context) {
		Set<RuntimeProcessorLinked> runtimeProcessorLinkeds = context.getRuntimeProcessorLinkeds();
		// No linkeds recorded yet means no branch has reached this node, so nothing is created.
		if (CollectionUtils.isEmpty(runtimeProcessorLinkeds)) {
			return null;
		}
		RuntimeDefinition runtimeDefinition = context.getRuntimeDefinition();
		Set<RuntimeNodeNexts> runtimeNodeNexts = this.runtimeNodeNextsService.findByEndCode(runtimeDefinition,
				currentNode.getCode());
		// The incoming lines are looked up in the runtime definition by this node's code, so the
		// expected count is fixed by the graph.
		Validate.isTrue(runtimeNodeNexts.size() > 0, "未发现指定节点【%s】在规则定义中的任何连线，请检查!!", currentNode.getCode());
		Set<RuntimeProcessorLinked> processorLinkedRunneds = runtimeProcessorLinkeds.stream()
				.filter(item -> item.getTerminator() != null && StringUtils.equals(item.getTerminator().getCode(), currentNode.getCode()))
				.collect(Collectors.toSet());
		// Example: three lines end at this node but only two recorded linkeds terminate here, so
		// null is returned; when the third arrives the counts match and one outgoing linked is
		// built. Linkeds with no terminator are ignored by the filter.
		if (processorLinkedRunneds.size() != runtimeNodeNexts.size()) {
			return null;
		}
		return super.createProcessorLinkeds(currentNode, context);
	}

	@Override
	public Class<RuntimeConcurrentAggregationNode> mapping() {
		return RuntimeConcurrentAggregationNode.class;
	}
}
