/*
 * Supplies the security component with the role codes allowed to call the current request, and
 * with the roles that skip method checks. onRequestRoleCodes pulls the URL patterns out of each
 * matched RequestMappingInfo and looks each pattern and the HTTP method up through
 * CompetenceVoService, asking only for enabled competences. It then keeps only the role codes
 * whose tenant prefix equals the caller's tenant. onRequestIgnoreMethodCheckRoles reads the
 * configured list from RbacCustomProperties.
 */
package com.torvevio.platform.rbac2.server.starter.service.notifier;

import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.rbac2.sdk.config.RbacCustomProperties;
import com.torvevio.platform.rbac2.sdk.service.CompetenceVoService;
import com.torvevio.platform.rbac2.sdk.vo.CompetenceVo;
import com.torvevio.platform.security.sdk.event.AuthenticationRbacEventListener;

import java.util.List;
import java.util.Set;

import com.google.common.collect.Sets;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.mvc.condition.PathPatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * 安全组件（security local）的URL权限来源：根据当前请求匹配到的requestMapping，
 * 在功能树缓存中找到对应的（启用状态的）接口功能，返回这些功能在当前租户下授权的角色编码
 */
public class AuthenticationRbacEventListenerImpl implements AuthenticationRbacEventListener {

	@Autowired
	private CompetenceVoService competenceVoService;

	@Autowired
	private RbacCustomProperties rbacCustomProperties;

	/**
	 * @param allRequestMappings 当前请求匹配到的requestMapping
	 * @param tenantCode 当前登录用户的租户编码
	 * @param method 当前请求的方法（GET、POST……）
	 */
	@Override
	public Set<String> onRequestRoleCodes(List<RequestMappingInfo> allRequestMappings, String tenantCode, String method) {
		// A fresh set is made on each call, so duplicate role codes from several mappings or
		// patterns collapse into one entry.
		Set<String> roleCodes = Sets.newHashSet();
		// Empty mappings or a blank tenant give an empty set rather than null.
		if (CollectionUtils.isEmpty(allRequestMappings) || StringUtils.isBlank(tenantCode)) {
			return roleCodes;
		}
		for (RequestMappingInfo requestMappingInfo : allRequestMappings) {
			Set<String> patterns = Sets.newHashSet();
			PatternsRequestCondition patternsCondition = requestMappingInfo.getPatternsCondition();
			// Spring fills only one of the two pattern conditions, depending on whether the
			// mapping uses string patterns or parsed PathPatterns, so the other is tried when this
			// one is null.
			if (patternsCondition != null) {
				patterns.addAll(patternsCondition.getPatterns());
			} else {
				PathPatternsRequestCondition pathPatternsCondition = requestMappingInfo.getPathPatternsCondition();
				if (pathPatternsCondition != null) {
					patterns.addAll(pathPatternsCondition.getPatternValues());
				}
			}
			for (String pattern : patterns) {
				CompetenceVo competence = this.competenceVoService.findByResourceAndMethods(pattern, method, NormalStatusEnum.ENABLE.getStatus());
				if (competence == null || StringUtils.isBlank(competence.getRoles())) {
					continue;
				}
				// 功能的角色信息形如"租户编码|角色编码,租户编码|角色编码"，只取当前租户的角色
				for (String tenantRole : StringUtils.split(competence.getRoles(), ",")) {
					// Example: roles "t1|admin,t2|user" with tenantCode t1 add only "admin"; the
					// t2 entry is skipped.
					if (StringUtils.equals(tenantCode, StringUtils.substringBefore(tenantRole, "|"))) {
						roleCodes.add(StringUtils.substringAfter(tenantRole, "|"));
					}
				}
			}
		}
		return roleCodes;
	}

	@Override
	public Set<String> onRequestIgnoreMethodCheckRoles() {
		String[] ignoreMethodCheckRoles = this.rbacCustomProperties.getIgnoreMethodCheckRoles();
		// A null config array gives an empty set, and duplicate entries collapse into one.
		return ignoreMethodCheckRoles == null ? Sets.newHashSet() : Sets.newHashSet(ignoreMethodCheckRoles);
	}
}
