/*
 * Maps a process template state to an Integer code and a description: DRAFT is 0 and PUBLISHED is
 * 1.
 */
package com.torvevio.platform.titan.starter.common.enums;

/**
 * 流程模版状态枚举
 *
 */
public enum ProcessTemplateState {

	DRAFT(0, "草稿"),
	PUBLISHED(1, "已发布");

	private Integer state;
	/**
	 * 描述
	 */
	private String desc;

	ProcessTemplateState(Integer state, String desc) {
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
