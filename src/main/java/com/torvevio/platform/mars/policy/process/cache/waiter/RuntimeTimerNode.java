/*
 * Builds a timer node from a rule node entity, converting the configured count and unit into
 * seconds of delay. Because realDelayed returns true, the inherited getDelay counts down from an
 * expiry time fixed the first time it is asked.
 */
package com.torvevio.platform.mars.policy.process.cache.waiter;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.entity.RuleTimerNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

import org.apache.commons.lang3.Validate;

/**
 * 定时器
 */
public class RuntimeTimerNode extends RuntimeDelayNode implements Mappable<RuleNodeEntity, RuntimeTimerNode> {

	/**
	 * 是否延迟等待标记
	 */
	@Override
	public boolean realDelayed() {
		// Returning true makes getDelay compute and keep an expiry time instead of returning zero.
		return true;
	}

	@Override
	public RuntimeTimerNode mappingTransform(RuleNodeEntity ruleNode) {
		RuntimeTimerNode runtimeTimerNode = doMappingTransform(RuntimeTimerNode.class, ruleNode);
		RuleTimerNodeEntity ruleTimerNode = ruleNode.getRuleTimerExt();
		Validate.notNull(ruleTimerNode, "延迟执行节点的扩展信息，未被发现，请检查!!");

		int timerCount = ruleTimerNode.getTimerCount();
		int timeUnit = ruleTimerNode.getTimeUnit();
		// Both values must be positive. Zero or negative values throw IllegalArgumentException
		// before the unit is matched.
		Validate.isTrue(timerCount > 0, "延迟等待节点的时间必须大于0秒!!");
		Validate.isTrue(timeUnit > 0, "延迟等待节点的时间单位类型必须存在!!");

		// Units 1 to 4 mean seconds, minutes, hours and days. For example, count 3 with unit 2
		// gives 3 * 60 = 180 seconds. Any other positive unit throws.
		switch (timeUnit) {
		case 1:// 秒
			runtimeTimerNode.setTimerCount(timerCount);
			break;
		case 2:// 分钟
			runtimeTimerNode.setTimerCount(timerCount * 60);
			break;
		case 3:// 小时
			runtimeTimerNode.setTimerCount(timerCount * 60 * 60);
			break;
		case 4:// 天
			runtimeTimerNode.setTimerCount(timerCount * 60 * 60 * 24);
			break;
		default:
			throw new IllegalArgumentException("延迟等待节点的单位错误，请检查!");
		}
		return runtimeTimerNode;
	}

}
