/*
 * Decides, per request, which config attributes guard a URL for Spring Security's filter
 * interceptor. A request matching a configured or default ignore pattern gets the shared ANONYMOUS
 * attribute. Otherwise, a user holding any role in the RBAC listener's bypass set gets that role
 * alone. Any other request needs LoginDetails for the tenant code and is matched against every
 * registered Spring MVC mapping. The best match goes to the listener, and its role codes become
 * the attributes. Nothing is cached between calls, and no attributes are declared up front.
 */
package com.torvevio.platform.security.local.service;

import com.torvevio.platform.security.sdk.config.SimpleSecurityProperties;
import com.torvevio.platform.security.sdk.event.AuthenticationRbacEventListener;
import com.torvevio.platform.security.sdk.vo.LoginDetails;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * <p>
 * 该类，将会根据请求的URL，获取访问这些资源所需的许可（角色）。
 */
public class CustomFilterInvocationSecurityMetadataSource
		implements FilterInvocationSecurityMetadataSource {

	/**
	 * One shared attribute instance serves both the ignore-URL case and the case where no handler
	 * mapping matches the request.
	 */
	private static final SecurityConfig ANONYMOUS_CONFIG = new SecurityConfig("ANONYMOUS");

	@Autowired
	private SimpleSecurityProperties securityProperties;

	@Autowired
	private RequestMappingHandlerMapping frameworkEndpointHandler;

	@Autowired(required = false)
	private AuthenticationRbacEventListener authenticationRbacEventListener;

	/**
	 * Returns ANONYMOUS when the URL is ignored or no handler maps it. Returns the single held
	 * role when the user has a bypass role. Otherwise returns every role the listener grants for
	 * the mapping that serves the request. Missing listener, authentication, LoginDetails or role
	 * mapping is denied with AccessDeniedException.
	 */
	@Override
	public Collection<ConfigAttribute> getAttributes(Object object) throws IllegalArgumentException {
		FilterInvocation filterInvocation = (FilterInvocation) object;
		HttpServletRequest httpRequest = filterInvocation.getHttpRequest();
		List<ConfigAttribute> configs = new ArrayList<>();
		// 【1】、如果当前URL为系统配置的可忽略URL，则所有的用户都是具有访问权限的
		ArrayList<String> currentIgnoreUrls = new ArrayList<>();
		// 【1-1】、首先，根据URL匹配当前的URL是否被系统配置的不进行权限控制
		String[] ignoreUrls = this.securityProperties.getIgnoreUrls();
		// A null or empty configured list is skipped, so only the defaults apply; configured
		// patterns are tried before the defaults and the first hit returns.
		if (ignoreUrls != null && ignoreUrls.length > 0) {
			currentIgnoreUrls.addAll(Lists.newArrayList(ignoreUrls));
		}
		currentIgnoreUrls.addAll(Lists.newArrayList(SimpleSecurityProperties.DEFAULT_IGNOREURLS));
		for (String ignoreUrl : currentIgnoreUrls) {
			// 【1-2】、通过ANT匹配器，匹配是否为忽略路径，是的话，则所有的角色均有访问权限
			AntPathRequestMatcher requestMatcher = new AntPathRequestMatcher(ignoreUrl);
			if (requestMatcher.matches(httpRequest)) {
				configs.add(ANONYMOUS_CONFIG);
				return configs;
			}
		}
		// 【2】、获取到了当前用户的所有角色
		if (this.authenticationRbacEventListener == null) {
			throw new AccessDeniedException("not author（no authenticationRbacEventListener）!");
		}

		// Role codes that bypass the per-mapping lookup entirely, whatever URL is requested.
		Set<String> ignoreMethodCheckRoleCodes = this.authenticationRbacEventListener.onRequestIgnoreMethodCheckRoles();
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication == null) {
			throw new AccessDeniedException("not author（no authentication）!");
		}
		Collection<? extends GrantedAuthority> currentRoles = authentication.getAuthorities();
		// Authorities are compared by their string form; the provider builds them upper-cased,
		// which the case-insensitive match below tolerates.
		Set<String> currentRoleCodes = currentRoles.stream().map(Object::toString).collect(Collectors.toSet());
		if (!CollectionUtils.isEmpty(ignoreMethodCheckRoleCodes) && !CollectionUtils.isEmpty(currentRoles)) {
			String[] ignoreMethodCheckArrayRoleCodes = ignoreMethodCheckRoleCodes.toArray(new String[0]);
			for (String currentRoleCode : currentRoleCodes) {
				// Example: authorities {ADMIN, USER} with bypass set {admin} give exactly [ADMIN];
				// only the first matching role, in set iteration order, is returned.
				if (StringUtils.equalsAnyIgnoreCase(currentRoleCode, ignoreMethodCheckArrayRoleCodes)) {
					SecurityConfig securityConfig = new SecurityConfig(currentRoleCode);
					configs.add(securityConfig);
					return configs;
				}
			}
		}

		// 【3】、获取到了当前用户的租户代码
		Object loginDetailsObject = authentication.getDetails();
		// A null details object also fails this check, so it is denied the same way as a details
		// object of another type.
		if (!(loginDetailsObject instanceof LoginDetails)) {
			throw new AccessDeniedException("not author（no login）!");
		}
		LoginDetails loginDetails = (LoginDetails) loginDetailsObject;
		String tenantCode = loginDetails.getTenantCode();

		//【4】、获取到了当前请求路径
		// getMatchingCondition reads the lookup path the handler mapping caches in the request (Spring 5.3); a filter resolves it first
		this.frameworkEndpointHandler.getUrlPathHelper().resolveAndCacheLookupPath(httpRequest);
		Map<RequestMappingInfo, HandlerMethod> pathMapping = this.frameworkEndpointHandler.getHandlerMethods();
		Set<RequestMappingInfo> requestMappings = pathMapping.keySet();
		List<RequestMappingInfo> matchingResults = Lists.newArrayList();
		String currentMethod = httpRequest.getMethod();
		// Every registered mapping is tested on each request, so the work grows with the number of
		// handler methods.
		for (RequestMappingInfo requestMappingInfo : requestMappings) {
			// A null result means the mapping does not match this request; several mappings may match.
			RequestMappingInfo current = requestMappingInfo.getMatchingCondition(httpRequest);
			if (current != null) {
				matchingResults.add(current);
			}
		}
		// When no mapping matches, for example a path no controller serves, the request is treated
		// like an ignored URL rather than denied.
		if (matchingResults.isEmpty()) {
			configs.add(ANONYMOUS_CONFIG);
			return configs;
		}

		// Only the mapping that serves the request is passed on: the best match, as the handler mapping picks it.
		matchingResults.sort((first, second) -> first.compareTo(second, httpRequest));

		//【5】、获取能够访问当前请求路径的所有角色
		Set<String> currentCompetenceCodes = this.authenticationRbacEventListener.onRequestRoleCodes(matchingResults.subList(0, 1), tenantCode, currentMethod);
		if (CollectionUtils.isEmpty(currentCompetenceCodes)) {
			throw new AccessDeniedException("not author( no competence mapping role)!");
		}
		// Each permitted role code becomes its own attribute, leaving the decision manager to
		// compare them with the user's authorities.
		for (String currentCompetenceCode : currentCompetenceCodes) {
			SecurityConfig securityConfig = new SecurityConfig(currentCompetenceCode);
			configs.add(securityConfig);
		}
		return configs;
	}

	@Override
	public Collection<ConfigAttribute> getAllConfigAttributes() {
		// Empty, because attributes are only computed per request from the current mappings and
		// listener.
		return Collections.emptyList();
	}

	@Override
	public boolean supports(Class<?> clazz) {
		// Reports support for any secured-object type, while getAttributes itself casts its
		// argument to FilterInvocation.
		return true;
	}
}
