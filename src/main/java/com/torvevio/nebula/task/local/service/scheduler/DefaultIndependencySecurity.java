/*
 * Sets an authenticated identity on the current security context so a task can run without an
 * interactive login. independency looks up an operator configured for the task code, app code and
 * application name. If one exists, its account, tenant and comma-separated roles are used.
 * Otherwise the account and roles come from SimpleSecurityProperties and the tenant from
 * TenantUtils. In both cases the roles become upper-cased authorities, and the login type comes
 * from the properties.
 */
package com.torvevio.nebula.task.local.service.scheduler;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.security.sdk.config.SimpleSecurityProperties;
import com.torvevio.platform.security.sdk.vo.DefaultLoginDetails;
import com.torvevio.nebula.task.local.entity.DynamicTaskOperatorEntity;
import com.torvevio.nebula.task.local.repository.DynamicTaskOperatorRepository;
import com.torvevio.nebula.task.service.security.IndependencySecurity;
import com.torvevio.nebula.task.vo.DynamicTaskOperatorVo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component("_DefaultIndependencySecurity")
public class DefaultIndependencySecurity implements IndependencySecurity {

	@Autowired
	private NebulaToolkitService nebulaToolkitService;
	@Autowired
	private SimpleSecurityProperties simpleSecurityProperties;

	@Autowired
	private DynamicTaskOperatorRepository dynamicTaskOperatorRepository;

	@Override
	public void independency(String taskCode, String appCode, String applicationName) {
		// The context is fetched first, and the same object receives the authentication at the
		// end.
		SecurityContext securityContext = SecurityContextHolder.getContext();
		DynamicTaskOperatorEntity dynamicTaskOperatorEntity = dynamicTaskOperatorRepository
				.findByDynamicTaskCodeAndApplicationName(taskCode, appCode, applicationName);

		List<SimpleGrantedAuthority> authorities = new ArrayList<>();
		String account = null;
		String tenantCode = null;
		if (dynamicTaskOperatorEntity != null) {
			DynamicTaskOperatorVo dynamicTaskOperatorVo = nebulaToolkitService.copyObjectByWhiteList(dynamicTaskOperatorEntity,
					DynamicTaskOperatorVo.class, LinkedHashSet.class, ArrayList.class);
			// StringUtils.split treats adjacent commas as one separator, so "admin,,user" yields
			// ["admin","user"].
			dynamicTaskOperatorVo.setRoles(StringUtils.split(dynamicTaskOperatorEntity.getRoles(), ","));
			String[] roleCodes = dynamicTaskOperatorVo.getRoles();
			for (String roleCode : roleCodes) {
				// Role codes are upper-cased, so "admin" grants the authority ADMIN.
				SimpleGrantedAuthority authoritie = new SimpleGrantedAuthority(StringUtils.upperCase(roleCode));
				authorities.add(authoritie);
			}
			account = dynamicTaskOperatorVo.getAccount();
			tenantCode = dynamicTaskOperatorVo.getTenantCode();
		} else {
			// No operator is configured for this task, so the fallback identity from the security
			// properties is used.
			account = simpleSecurityProperties.getIndependencyUser();
			String[] independencyRoles = simpleSecurityProperties.getIndependencyRoles();
			for (String independencyRole : independencyRoles) {
				SimpleGrantedAuthority authoritie = new SimpleGrantedAuthority(StringUtils.upperCase(independencyRole));
				authorities.add(authoritie);
			}
			tenantCode = TenantUtils.getTenantCode();
		}
		Integer type = simpleSecurityProperties.getDefaultLoginType();

		// The three-argument constructor creates a token already marked as authenticated with the
		// given authorities.
		UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(account, "123455", authorities);
		// The details carry the login type and tenant so later code can read them from the
		// authentication.
		authentication.setDetails(new DefaultLoginDetails(type, tenantCode, account, null, null, null));

		// The identity is set on the running thread's security context.
		securityContext.setAuthentication(authentication);
	}
}
