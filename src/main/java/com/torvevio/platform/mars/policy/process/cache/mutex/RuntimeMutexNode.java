/*
 * Turns a rule node entity into a runtime lock node that carries the lock expression taken from
 * the node's lock extension.
 */
package com.torvevio.platform.mars.policy.process.cache.mutex;

import com.torvevio.platform.mars.entity.RuleLockNodeEntity;
import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;

import io.swagger.annotations.ApiModelProperty;

import org.apache.commons.lang3.Validate;

public class RuntimeMutexNode extends RuntimeNode implements Mappable<RuleNodeEntity, RuntimeMutexNode> {

	@ApiModelProperty(name = "expression", value = "锁表达式")
	private String expression;

	@Override
	public RuntimeMutexNode mappingTransform(RuleNodeEntity ruleNode) {
		// The common fields are copied before the extension is checked. A missing extension throws
		// NullPointerException, naming the node code, and the node built here is dropped.
		RuntimeMutexNode runtimeMutexNode = doMappingTransform(RuntimeMutexNode.class, ruleNode);
		RuleLockNodeEntity ruleLockNode = ruleNode.getRuleLockExt();
		Validate.notNull(ruleLockNode, "未发现扩展的锁设定信息[%s]", ruleNode.getCode());

		// The expression string is copied unchanged, with no parsing at this point.
		runtimeMutexNode.setExpression(ruleLockNode.getExpression());
		return runtimeMutexNode;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

}
