/*
 * Keeps only top-level competences, filtered by the view-item flag and by status, and copies every
 * button unchanged.
 */
package com.torvevio.platform.rbac2.server.starter.service.strategy;

import com.torvevio.platform.rbac2.sdk.vo.ButtonVo;
import com.torvevio.platform.rbac2.sdk.vo.CompetenceVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 只查询没有父级的（顶层）功能，按照菜单标记和状态过滤，不做角色判定
 */
public class QueryByParentNull implements CompetenceQueryStrategy {

	private final Boolean viewItem;
	private final String tenantCode;
	private final Integer status;

	public QueryByParentNull(Boolean viewItem, String tenantCode, Integer status) {
		this.viewItem = viewItem;
		this.tenantCode = tenantCode;
		this.status = status;
	}

	@Override
	public CompetenceVo filterCompetence(CompetenceVo competence) {
		CompetenceVo parent = competence.getParent();
		// A parent object whose id is blank still counts as top level.
		if (parent != null && StringUtils.isNotBlank(parent.getId())) {
			return null;
		}
		if (!CompetenceQueryStrategy.matchViewItem(viewItem, competence)
				|| !CompetenceQueryStrategy.matchStatus(status, competence)) {
			return null;
		}
		return CompetenceQueryStrategy.copy(competence);
	}

	@Override
	public ButtonVo filterButton(ButtonVo button) {
		return CompetenceQueryStrategy.copy(button);
	}

	/**
	 * tenantCode plays no part in filtering; it is only carried for callers to read.
	 */
	public String getTenantCode() {
		return tenantCode;
	}
}
