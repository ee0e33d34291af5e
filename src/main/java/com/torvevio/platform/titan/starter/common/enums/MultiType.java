/*
 * Pairs each node multi type with an Integer code and a description; NONE_MULTI, with code 0, is
 * the only constant.
 */
package com.torvevio.platform.titan.starter.common.enums;

/**
 * 流程节点会签类型枚举
 *
 */
public enum MultiType {

	NONE_MULTI(0, "不会签");

	private Integer type;
	/**
	 * 描述
	 */
	private String desc;

	MultiType(Integer type, String desc) {
		this.type = type;
		this.desc = desc;
	}

	public Integer getType() {
		return type;
	}

	public String getDesc() {
		return desc;
	}
}
