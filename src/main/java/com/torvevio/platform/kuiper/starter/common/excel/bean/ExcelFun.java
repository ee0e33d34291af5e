/*
 * Holds the description of an Excel function: its name, its parameter strings and the name of the
 * object that implements the expression.
 */
package com.torvevio.platform.kuiper.starter.common.excel.bean;

public class ExcelFun {

	/**
	 * excel函数名称
	 */
	private String funName;
	/**
	 * excel函数参数
	 */
	private String[] funParam;
	/**
	 * 实现函数表达式的对象名称
	 */
	private String funObjectName;

	public ExcelFun() {
	}

	/**
	 * The parameter array is stored as passed, not copied, so later changes to the caller's array
	 * show through.
	 */
	public ExcelFun(String funName, String[] funParam, String funObjectName) {
		this.funName = funName;
		this.funParam = funParam;
		this.funObjectName = funObjectName;
	}

	public String getFunName() {
		return funName;
	}

	public void setFunName(String funName) {
		this.funName = funName;
	}

	public String getFunObjectName() {
		return funObjectName;
	}

	public void setFunObjectName(String funObjectName) {
		this.funObjectName = funObjectName;
	}

	public String[] getFunParam() {
		return funParam;
	}

	public void setFunParam(String[] funParam) {
		this.funParam = funParam;
	}

}
