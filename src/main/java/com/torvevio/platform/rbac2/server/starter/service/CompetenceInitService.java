package com.torvevio.platform.rbac2.server.starter.service;

/**
 * <p>
 * 系统初始化服务
 * </p>
 */
public interface CompetenceInitService {

	/**
	 * 系统执行判断的标准
	 * 
	 * @return 是否需要执行初始化
	 */
	boolean doProcess();

	/**
	 * <p>
	 * 系统执行逻辑，完成菜单、功能、按钮的初始化操作
	 * </p>
	 */
	void init();
}
