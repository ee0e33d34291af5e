/*
 * Marks rules over logic nodes (RuntimeLogicAble types): implementing this interface makes getType
 * report the LOGICAL node type, so implementers need not override it.
 */
package com.torvevio.platform.mars.policy.process.rule.logic;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeLogicAble;
import com.torvevio.platform.mars.policy.process.rule.Ruleable;

/**
 * 逻辑业务节点规则计算类型
 */
public interface LogicRuleable<T extends RuntimeLogicAble> extends Ruleable<T> {
	/**
	 * 返回计算规则的类型声明
	 * 
	 * @return 参见{@link com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType}
	 */
	@Override
	public default int getType() {
		return RuntimeNodeType.LOGICAL.getValue();
	}
}
