package com.torvevio.platform.rbac.server.configuration;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * 用于支持第三方扩展使用的适配器
 *
 */
public interface NebulaWebSecurityConfigurerAdapter {

	/**
	 * 配置 http 参数
	 * 
	 * @param http 参数
	 * @throws Exception 异常
	 */
	void configure(HttpSecurity http) throws Exception;
	
}
