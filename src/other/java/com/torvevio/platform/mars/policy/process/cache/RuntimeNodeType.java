/*
 * Kinds of runtime node, each tied to a fixed integer code from 1 to 9 that toString prints and
 * findByValue looks up.
 */
package com.torvevio.platform.mars.policy.process.cache;

public enum RuntimeNodeType {
    /**
     * 条件节点
     */
    CONDITION(1),
    /**
     * 逻辑节点
     */
    LOGICAL(2),
    /**
     * 锁，互斥性逻辑判定
     */
    LOCK(3),
    /**
     * 开始节点
     */
    BEGIN(4),
    /**
     * 结束节点
     */
    END(5),
    /**
     * 并发节点
     */
    CONCURRENCY(6),
    /**
     * 合并节点
     */
    MERGE(7),
    /**
     * 定时器节点
     */
    TIMER(8),
    USER(9);

    private int value;

    RuntimeNodeType(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // BEGIN prints as "4", not as its name.
        return Integer.toString(this.value);
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan over all constants; a code with no match, such as 10, returns null, so callers
     * must check.
     */
    public RuntimeNodeType findByValue(int value) {
        RuntimeNodeType[] items = RuntimeNodeType.values();
        for (RuntimeNodeType item : items) {
            if (item.getValue() == value) {
                return item;
            }
        }
        return null;
    }

}
