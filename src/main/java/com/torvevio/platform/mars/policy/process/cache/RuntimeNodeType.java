/*
 * Maps each runtime node kind to a fixed integer code from 1 to 11, which serves as both its
 * getValue() result and its toString() text.
 */
package com.torvevio.platform.mars.policy.process.cache;

/**
 * 元素值枚举
 */
public enum RuntimeNodeType {

	CONDITION(1),//条件

	LOGICAL(2),//逻辑

	LOCK(3),//锁

	BEGIN(4),//开始

	END(5),//结束

	CONCURRENCY(6),//并发

	MERGE(7),//合并

	TIMER(8),//定时

	CUSTOM(9),//自定义
	
	CUSTOM_CONCURRENCY(10),//自定义并发节点
	
	CUSTOM_CONDITION(11);//自定义条件节点

	private int value;

	RuntimeNodeType(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}

	public int getValue() {
		return this.value;
	}

	public static RuntimeNodeType findByValue(int code) {
		RuntimeNodeType[] items = RuntimeNodeType.values();
		for (RuntimeNodeType item : items) {
			if (item.getValue() == code) {
				return item;
			}
		}
		// An unknown code gives null rather than an exception, so callers must check the result
		// before use.
		return null;
	}
}
