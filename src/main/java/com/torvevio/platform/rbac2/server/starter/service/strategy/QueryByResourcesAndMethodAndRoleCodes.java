/*
 * Keeps competences whose resource matches one of the given request paths and whose method list
 * contains the given method. It then applies the view-item, status and role checks in that order
 * and returns a detached copy; every button is copied without filtering.
 */
package com.torvevio.platform.rbac2.server.starter.service.strategy;

import com.torvevio.platform.rbac2.sdk.vo.ButtonVo;
import com.torvevio.platform.rbac2.sdk.vo.CompetenceVo;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.AntPathMatcher;

/**
 * 按照资源（URL，功能资源中的路径参数按ANT规则匹配）、请求方法、状态和角色编码查询功能。<br/>
 * 请求方法、状态为null时不做限定；未给定角色或者为管理员时不做角色判定
 */
public class QueryByResourcesAndMethodAndRoleCodes implements CompetenceQueryStrategy {

	/**
	 * One matcher instance is shared by all objects of this class.
	 */
	private static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();

	private final String[] resources;
	private final Boolean viewItem;
	private final String method;
	private final Integer status;
	private final String tenantCode;
	private final String[] roleCodes;
	private final boolean isAdmin;
	private final String[] ignoreMethodCheckRoles;

	public QueryByResourcesAndMethodAndRoleCodes(String[] resources, Boolean viewItem, String method, Integer status,
			String tenantCode, String[] roleCodes, boolean isAdmin, String[] ignoreMethodCheckRoles) {
		this.resources = resources;
		this.viewItem = viewItem;
		this.method = method;
		this.status = status;
		this.tenantCode = tenantCode;
		this.roleCodes = roleCodes;
		this.isAdmin = isAdmin;
		this.ignoreMethodCheckRoles = ignoreMethodCheckRoles;
	}

	@Override
	public CompetenceVo filterCompetence(CompetenceVo competence) {
		String competenceResource = competence.getResource();
		// A competence without a resource, or a query without resources, never matches.
		if (StringUtils.isBlank(competenceResource) || ArrayUtils.isEmpty(resources)) {
			return null;
		}
		boolean matchResource = false;
		for (String resource : resources) {
			if (StringUtils.equals(competenceResource, resource) || PATH_MATCHER.match(competenceResource, resource)) {
				matchResource = true;
				break;
			}
		}
		if (!matchResource) {
			return null;
		}
		// Example: methods "GET, POST" are split and stripped to [GET, POST], so "post" matches
		// ignoring case. A null methods field becomes an empty array and fails any non-blank
		// method.
		if (StringUtils.isNotBlank(method) && !StringUtils.equalsAnyIgnoreCase(method,
				StringUtils.stripAll(StringUtils.split(StringUtils.defaultString(competence.getMethods()), ",")))) {
			return null;
		}
		if (!CompetenceQueryStrategy.matchViewItem(viewItem, competence)
				|| !CompetenceQueryStrategy.matchStatus(status, competence)) {
			return null;
		}
		// An admin caller, or null or empty roleCodes, bypasses the role check.
		if (!isAdmin && !ArrayUtils.isEmpty(roleCodes)
				&& !CompetenceQueryStrategy.matchRoles(tenantCode, roleCodes, competence)) {
			return null;
		}
		return CompetenceQueryStrategy.copy(competence);
	}

	@Override
	public ButtonVo filterButton(ButtonVo button) {
		return CompetenceQueryStrategy.copy(button);
	}

	/**
	 * This value is only stored for callers; filtering does not use it.
	 */
	public String[] getIgnoreMethodCheckRoles() {
		return ignoreMethodCheckRoles;
	}
}
