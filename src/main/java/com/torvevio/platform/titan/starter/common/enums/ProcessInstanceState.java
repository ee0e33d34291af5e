/*
 * Maps each process instance state to an Integer code and a description, running from DRAFT at 0
 * to STOPPED at 5, with each code equal to its declaration position.
 */
package com.torvevio.platform.titan.starter.common.enums;

/**
 * 流程实例状态枚举
 *
 */
public enum ProcessInstanceState {

	DRAFT(0, "草稿"),
	APPROVING(1, "审批中"),
	COMPLETED(2, "审批完成"),
	REJECTED(3, "驳回"),
	CANCELED(4, "撤销"),
	STOPPED(5, "终止");

	private Integer state;
	/**
	 * 描述
	 */
	private String desc;

	ProcessInstanceState(Integer state, String desc) {
		this.state = state;
		this.desc = desc;
	}

	public Integer getState() {
		return state;
	}

	public String getDesc() {
		return desc;
	}
}
