/*
 * Wires the given metadata source, decision manager and authentication manager into Spring's
 * FilterSecurityInterceptor through its setters, so the interceptor is fully configured once
 * constructed; it adds no behaviour of its own.
 */
package com.torvevio.platform.security.local.service;

import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;

/**
 * 通过构造方法设置权限元数据源、访问决策管理器和认证管理器的权限过滤拦截器
 */
public class CustomFilterSecurityInterceptor extends FilterSecurityInterceptor {

	public CustomFilterSecurityInterceptor(FilterInvocationSecurityMetadataSource securityMetadataSource,
			AccessDecisionManager accessDecisionManager,
			AuthenticationManager authenticationManager) {
		this.setSecurityMetadataSource(securityMetadataSource);
		this.setAccessDecisionManager(accessDecisionManager);
		this.setAuthenticationManager(authenticationManager);
	}

}
