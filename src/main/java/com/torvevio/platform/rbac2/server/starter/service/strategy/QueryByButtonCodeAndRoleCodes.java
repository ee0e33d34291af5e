/*
 * Filters the competence tree by an optional button code, by the view-item flag and, for non-admin
 * callers that give roles, by role grants. When a button code is given, buttons are narrowed to
 * that code as well.
 */
package com.torvevio.platform.rbac2.server.starter.service.strategy;

import com.torvevio.platform.rbac2.sdk.vo.ButtonVo;
import com.torvevio.platform.rbac2.sdk.vo.CompetenceVo;

import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 按照按钮编码、角色编码和菜单标记查询功能：<br/>
 * 给定按钮编码时，只保留带有该按钮的功能以及该按钮本身；给定角色且不是管理员时，功能必须授权给了其中至少一个角色
 */
public class QueryByButtonCodeAndRoleCodes implements CompetenceQueryStrategy {

	private final String tenantCode;
	private final String[] roleCodes;
	private final Boolean viewItem;
	private final String buttonCode;
	private final boolean isAdmin;
	private final String[] ignoreMethodCheckRoles;

	public QueryByButtonCodeAndRoleCodes(String tenantCode, String[] roleCodes, Boolean viewItem, String buttonCode,
			boolean isAdmin, String[] ignoreMethodCheckRoles) {
		this.tenantCode = tenantCode;
		this.roleCodes = roleCodes;
		this.viewItem = viewItem;
		this.buttonCode = buttonCode;
		this.isAdmin = isAdmin;
		this.ignoreMethodCheckRoles = ignoreMethodCheckRoles;
	}

	@Override
	public CompetenceVo filterCompetence(CompetenceVo competence) {
		// With a button code, a competence that has no button of exactly that code is dropped
		// before any other check runs.
		if (StringUtils.isNotBlank(buttonCode)) {
			Set<ButtonVo> buttons = competence.getButtons();
			if (CollectionUtils.isEmpty(buttons)
					|| buttons.stream().noneMatch(item -> StringUtils.equals(buttonCode, item.getCode()))) {
				return null;
			}
		}
		if (!CompetenceQueryStrategy.matchViewItem(viewItem, competence)) {
			return null;
		}
		// Null or empty roleCodes skip the role check entirely, as does isAdmin.
		if (!isAdmin && !ArrayUtils.isEmpty(roleCodes)
				&& !CompetenceQueryStrategy.matchRoles(tenantCode, roleCodes, competence)) {
			return null;
		}
		return CompetenceQueryStrategy.copy(competence);
	}

	@Override
	public ButtonVo filterButton(ButtonVo button) {
		// Without a button code every button is kept; with one, only buttons of exactly that code
		// survive.
		if (StringUtils.isNotBlank(buttonCode) && !StringUtils.equals(buttonCode, button.getCode())) {
			return null;
		}
		return CompetenceQueryStrategy.copy(button);
	}

	/**
	 * ignoreMethodCheckRoles takes no part in filtering here; it is only stored for callers to
	 * read.
	 */
	public String[] getIgnoreMethodCheckRoles() {
		return ignoreMethodCheckRoles;
	}
}
