/*
 * Enumerates the keys under which UpperDataMaper stores context data.
 */
package com.torvevio.platform.tcc.common.joinpoint.template.upper;

/**
 * 上下文配置服务定义项
 * 
 *
 */
public enum UpperType {

	/**
	 * 渠道信息
	 */
	CHANNEL,

	/**
	 * 当前的请求信息
	 */
	REQUEST,

	RESPONSE;

}
