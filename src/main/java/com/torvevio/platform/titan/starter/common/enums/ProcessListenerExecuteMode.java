/*
 * Two ways a process listener can run, each carrying an integer code, 0 for origin and 1 for
 * script, and a label.
 */
package com.torvevio.platform.titan.starter.common.enums;

/** 
 * 流程监听执行模式枚举
 * 
 */
public enum ProcessListenerExecuteMode {
	
	ORIGIN(0, "原生执行"), SCRIPT(1, "脚本执行");

	private Integer mode;
	/**
	 * 描述
	 */
	private String desc;
	
	ProcessListenerExecuteMode(Integer mode, String desc) {
		this.mode = mode;
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public Integer getMode() {
		return mode;
	}
}
