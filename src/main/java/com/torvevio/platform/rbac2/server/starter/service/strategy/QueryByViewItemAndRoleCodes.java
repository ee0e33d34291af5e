/*
 * Filters the competence tree by the view-item flag and by status, then by role grants unless the
 * caller is admin, and copies every button.
 */
package com.torvevio.platform.rbac2.server.starter.service.strategy;

import com.torvevio.platform.rbac2.sdk.vo.ButtonVo;
import com.torvevio.platform.rbac2.sdk.vo.CompetenceVo;

/**
 * 按照菜单标记、角色编码和状态查询功能树；管理员角色（忽略方法级验证的角色）可以看到全部功能
 */
public class QueryByViewItemAndRoleCodes implements CompetenceQueryStrategy {

	private final Boolean viewItem;
	private final boolean isAdmin;
	private final String tenantCode;
	private final String[] roleCodes;
	private final Integer status;
	private final String[] ignoreMethodCheckRoles;

	public QueryByViewItemAndRoleCodes(Boolean viewItem, boolean isAdmin, String tenantCode, String[] roleCodes,
			Integer status, String[] ignoreMethodCheckRoles) {
		this.viewItem = viewItem;
		this.isAdmin = isAdmin;
		this.tenantCode = tenantCode;
		this.roleCodes = roleCodes;
		this.status = status;
		this.ignoreMethodCheckRoles = ignoreMethodCheckRoles;
	}

	@Override
	public CompetenceVo filterCompetence(CompetenceVo competence) {
		if (!CompetenceQueryStrategy.matchViewItem(viewItem, competence)
				|| !CompetenceQueryStrategy.matchStatus(status, competence)) {
			return null;
		}
		// 管理员不做角色判定；否则功能必须授权给了给定角色中的至少一个
		if (!isAdmin && !CompetenceQueryStrategy.matchRoles(tenantCode, roleCodes, competence)) {
			// Unlike the other role-checking strategies, there is no bypass for empty roles: a
			// non-admin caller with null or empty roleCodes gets every competence rejected,
			// because matchRoles returns false.
			return null;
		}
		return CompetenceQueryStrategy.copy(competence);
	}

	@Override
	public ButtonVo filterButton(ButtonVo button) {
		return CompetenceQueryStrategy.copy(button);
	}

	/**
	 * This value is held for callers only; filtering does not read it.
	 */
	public String[] getIgnoreMethodCheckRoles() {
		return ignoreMethodCheckRoles;
	}
}
