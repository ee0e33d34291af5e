/*
 * Builds an A/B parallel node from a rule node entity, taking the parallel parameter name from the
 * aggregation extension. It keeps the inherited realDelayed of false, so getDelay returns zero and
 * the node is due at once in a delay queue.
 */
package com.torvevio.platform.mars.policy.process.cache.waiter;

import com.torvevio.platform.mars.entity.RuleConcurrentAggregationEntity;
import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

import org.apache.commons.lang3.Validate;

/**
 * 
 * A/B并行节点
 *
 */
public class RuntimeParallelBranchNode extends RuntimeDelayNode implements Mappable<RuleNodeEntity, RuntimeParallelBranchNode> {

	/**
	 * 并行参数名称
	 */
	private String paramName;

	@Override
	public RuntimeParallelBranchNode mappingTransform(RuleNodeEntity ruleNode) {
		RuntimeParallelBranchNode runtimeParallelBranchNode = doMappingTransform(RuntimeParallelBranchNode.class, ruleNode);
		RuleConcurrentAggregationEntity ruleAggregationExt = ruleNode.getRuleAggregationExt();
		// A node with no aggregation extension throws NullPointerException here, and the node
		// built above is discarded.
		Validate.notNull(ruleAggregationExt, "A/B并行节点扩展信息为空，请检查！");

		// The parameter name is copied as stored, so it may be null if the extension holds none.
		runtimeParallelBranchNode.setParamName(ruleAggregationExt.getParamName());
		return runtimeParallelBranchNode;
	}

	/**
	 * 获取并行参数名称
	 * 
	 * @return 返回并行参数名称
	 */
	public String getParamName() {
		return paramName;
	}

	/**
	 * 设置并行参数名称
	 * 
	 * @param paramName 参数名称
	 */
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

}
