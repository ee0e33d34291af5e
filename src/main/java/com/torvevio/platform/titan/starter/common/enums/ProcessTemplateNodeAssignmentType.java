/*
 * Maps each kind of node approver assignment to an Integer code and a description, running from
 * USERNAME at 0 to ROLE at 4, with each code matching its declaration position.
 */
package com.torvevio.platform.titan.starter.common.enums;

/**
 * 流程节点审批人类型枚举
 *
 */
public enum ProcessTemplateNodeAssignmentType {

	USERNAME(0, "用户"),
	EXPRESSION(1, "表达式"),
	LISTENER(2, "监听器"),
	POSITION(3, "职位"),
	ROLE(4, "角色");

	private Integer type;
	/**
	 * 描述
	 */
	private String desc;

	ProcessTemplateNodeAssignmentType(Integer type, String desc) {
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
