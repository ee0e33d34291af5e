/*
 * Base for nodes that can sit in a delay queue. Nodes that keep realDelayed false report zero
 * delay. The others wait timerCount seconds from their first getDelay call, and compareTo orders
 * by remaining delay so the earliest expiry sorts first.
 */
package com.torvevio.platform.mars.policy.process.cache.waiter;

import com.torvevio.platform.mars.policy.process.runtime.contexts.RuleRuntimeContext;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 延迟节点的父类
 *
 */
public abstract class RuntimeDelayNode extends RuntimeStartAble implements java.util.concurrent.Delayed {

    /**
     * 是否是实际延迟节点（默认为false，不走延迟）
     */
    public boolean realDelayed() {
        return false;
    }

    /**
     * 规则运行时上下文
     */
    private RuleRuntimeContext ruleRuntimeContext;

    /**
     * 超时时长
     */
    private int timerCount = 0;

    /**
     * 到期时刻（System.nanoTime 基准），首次询问延迟时确定
     */
    private Long expireNanos = null;

    public void setRuleRuntimeContext(RuleRuntimeContext ruleRuntimeContext) {
        this.ruleRuntimeContext = ruleRuntimeContext;
    }

    RuleRuntimeContext getRuleRuntimeContext() {
        return this.ruleRuntimeContext;
    }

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
        // Non-delayed nodes are due at once, whatever timerCount holds.
        if (!realDelayed()) {
            return 0;
        }
        // timerCount is in seconds, as RuntimeTimerNode sets it.
        if (this.expireNanos == null) {
            this.expireNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(this.timerCount);
        }
        return unit.convert(this.expireNanos - System.nanoTime(), TimeUnit.NANOSECONDS);
    }

    public void setTimerCount(int timerCount) {
        this.timerCount = timerCount;
    }
}
