/*
 * Pairs each process template form type with an Integer code and a description: FORM_TEMPLATE is 1
 * and FORM_URL is 2.
 */
package com.torvevio.platform.titan.starter.common.enums;

/**
 * 流程模版的表单类型枚举
 *
 */
public enum ProcessFormType {

	FORM_TEMPLATE(1, "表单引擎的表单模版"),
	FORM_URL(2, "外部表单地址");

	private Integer type;
	/**
	 * 描述
	 */
	private String desc;

	ProcessFormType(Integer type, String desc) {
		this.type = type;
		this.desc = desc;
	}

	/**
	 * Codes start at 1, so the code 0 matches neither constant.
	 */
	public Integer getType() {
		return type;
	}

	public String getDesc() {
		return desc;
	}
}
