/*
 * Exposes the current login's account and user by forwarding each call unchanged to the rbac
 * server SecurityUtils.
 */
package com.torvevio.platform.user.common.util;

import com.torvevio.platform.user.common.vo.UserVo;

/**
 * 当前登录用户的工具类：与rbac服务端的SecurityUtils是同一份逻辑，这里只转交给它
 */
public class SecurityUtils {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private SecurityUtils() {
	}

	/**
	 * 获取当前登录用户的账号，没有登录信息时返回null
	 * 
	 * @return 当前登录账号
	 */
	public static String getUserAccount() {
		return com.torvevio.platform.rbac.server.util.SecurityUtils.getUserAccount();
	}

	/**
	 * 获取当前登录用户的信息，没有登录信息时返回null
	 * 
	 * @return 当前登录用户
	 */
	public static UserVo getCurrentUser() {
		return com.torvevio.platform.rbac.server.util.SecurityUtils.getCurrentUser();
	}
}
