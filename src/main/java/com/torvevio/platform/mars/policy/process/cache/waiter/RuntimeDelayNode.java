package com.torvevio.platform.mars.policy.process.cache.waiter;

import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.util.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 延迟信息类
 */
public abstract class RuntimeDelayNode extends RuntimeStartAble implements Delayed {

	/**
	 * 延迟时长（秒）
	 */
	private int timerCount = 0;

	/**
	 * 过期时间
	 */
	private Long expireTime = null;

	/**
	 * 规则运行时上下文
	 */
	private RuleRuntimeContext ruleRuntimeContext;

	/**
	 * 是否延迟等待标记，默认情况下为false
	 * 
	 * @return
	 */
	public boolean realDelayed() {
		return false;
	}

	/**
	 * 设置所属的规则运行上下文
	 * 
	 * @param ruleRuntimeContext
	 */
	public void setRuleRuntimeContext(RuleRuntimeContext ruleRuntimeContext) {
		this.ruleRuntimeContext = ruleRuntimeContext;
	}

	/**
	 * 获取当前节点所属的规则上下文
	 * 
	 * @return 获取所属的规则运行时对象
	 */
	RuleRuntimeContext getRuleRuntimeContext() {
		return this.ruleRuntimeContext;
	}

	/**
	 * 定时任务相互比较大小的方法，用于定时器队列的排序
	 */
	@Override
	public int compareTo(Delayed o) {
		// Orders by remaining delay, so the node that expires first comes first.
		if (o == this) {
			return 0;
		}
		return Long.compare(getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
	}

	@Override
	public long getDelay(TimeUnit unit) {
		// Nodes that do not really delay report zero, so they are due at once.
		if (!realDelayed()) {
			return 0;
		}
		TimeUnit currentUnit = unit;
		// timerCount is in seconds; the result is in the unit asked for, and a null unit gives
		// milliseconds, e.g. timerCount 90 gives 90000.
		if (currentUnit == null) {
			currentUnit = TimeUnit.MILLISECONDS;
		}
		// The first call fixes the expiry at now plus the delay; later calls count down from that
		// instant and go negative once it passes.
		if (this.expireTime == null) {
			long e = TimeUnit.MILLISECONDS.convert(timerCount, TimeUnit.SECONDS);
			expireTime = new Date().getTime() + e;
			return currentUnit.convert(e, TimeUnit.MILLISECONDS);
		}
		return currentUnit.convert(expireTime - new Date().getTime(), TimeUnit.MILLISECONDS);
	}

	/**
	 * 设置延迟时长
	 * 
	 * @param timerCount 延迟时长（秒）
	 */
	public void setTimerCount(int timerCount) {
		this.timerCount = timerCount;
	}

}
