package com.torvevio.platform.script.event;

/***
 * <p>
 * 租户信息监听
 * <p>
 */
public interface RequestTenantEventListener {

	/**
	 * 
	 * <p>
	 * 获取租户信息
	 * <p>
	 */
	public String onRequestTenantCode();
}
