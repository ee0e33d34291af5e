/*
 * Spring Security access decision step that runs after the metadata source has produced the roles
 * a request needs. decide grants by returning normally and refuses by throwing.
 */
package com.torvevio.platform.security.local.service;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 自定义权限验证管理器：CustomFilterInvocationSecurityMetadataSource给出访问当前资源所需的角色，
 * 当前用户具备其中任意一个角色（不区分大小写）即可访问；所需角色为ANONYMOUS时，所有请求都可以访问
 * </p>
 */
public class CustomAccessDecisionManager implements AccessDecisionManager {

	private static final String ANONYMOUS = "ANONYMOUS";

	@Override
	public void decide(Authentication authentication, Object object, Collection<ConfigAttribute> configAttributes)
			throws AccessDeniedException, InsufficientAuthenticationException {
		// A null or empty attribute list is refused rather than treated as public.
		if (CollectionUtils.isEmpty(configAttributes)) {
			throw new AccessDeniedException("not author（no competence mapping role）!");
		}
		for (ConfigAttribute configAttribute : configAttributes) {
			// The ANONYMOUS check is case-sensitive, unlike the role comparison below. It runs
			// before authentication is inspected, so ignored URLs pass without a login.
			if (StringUtils.equals(ANONYMOUS, configAttribute.getAttribute())) {
				return;
			}
		}
		// Throwing an AuthenticationException here routes the request to the authentication entry
		// point rather than to the access denied handler.
		if (authentication == null) {
			throw new InsufficientAuthenticationException("not author（no authentication）!");
		}
		Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
		if (!CollectionUtils.isEmpty(authorities)) {
			// Any single match grants access: if ADMIN is required, a user holding the authority
			// "admin" passes on the first matching pair.
			for (ConfigAttribute configAttribute : configAttributes) {
				String needRole = configAttribute.getAttribute();
				for (GrantedAuthority authority : authorities) {
					if (StringUtils.equalsIgnoreCase(needRole, authority.getAuthority())) {
						return;
					}
				}
			}
		}
		// Reached when the user has no authorities or when no authority matches any required role.
		throw new AccessDeniedException("not author!");
	}

	/**
	 * Both supports methods return true, so this manager never declines any attribute or any
	 * secured object type.
	 */
	@Override
	public boolean supports(ConfigAttribute attribute) {
		return true;
	}

	@Override
	public boolean supports(Class<?> clazz) {
		return true;
	}
}
