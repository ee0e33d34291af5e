package com.torvevio.platform.user.common.util;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * 当前登录用户的工具类（从spring security的上下文中获取当前登录账号）
 */
public class SecurityUtils {

	private SecurityUtils() {
	}

	/**
	 * 获取当前登录用户的账号，没有登录信息时返回null
	 * 
	 * @return 当前登录账号
	 */
	public static String getUserAccount() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null) {
			return null;
		}
		return authentication.getName();
	}

	/**
	 * 获取当前登录用户的信息，没有登录信息时返回null
	 * 
	 * @return 当前登录用户
	 */
	public static UserVo getCurrentUser() {
		String account = getUserAccount();
		if (StringUtils.isBlank(account)) {
			return null;
		}
		UserService userService = ApplicationContextUtils.getApplicationContext().getBean(UserService.class);
		return userService.findByAccount(account);
	}
}
