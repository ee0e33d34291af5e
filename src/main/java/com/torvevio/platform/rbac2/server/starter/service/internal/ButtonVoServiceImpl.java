/*
 * Reads buttons through ButtonRepository and turns each entity into a ButtonVo. toVo copies
 * whitelisted fields with NebulaToolkitService and then sets topCompetenceCode from the button's
 * top competence. Lookups by account first resolve that account's roles in the current tenant
 * through RoleVoCacheService, then query buttons by those role codes. Blank or empty input, or a
 * missing tenant, returns null for single lookups and an empty set for set lookups without
 * querying.
 */
package com.torvevio.platform.rbac2.server.starter.service.internal;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.rbac2.sdk.service.ButtonVoService;
import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.sdk.vo.ButtonVo;
import com.torvevio.platform.rbac2.sdk.vo.RoleVo;
import com.torvevio.platform.rbac2.server.starter.entity.ButtonEntity;
import com.torvevio.platform.rbac2.server.starter.entity.CompetenceEntity;
import com.torvevio.platform.rbac2.server.starter.repository.ButtonRepository;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Sets;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * 按钮信息查询服务，返回的按钮中带有所在菜单的编码（topCompetenceCode）
 */
public class ButtonVoServiceImpl implements ButtonVoService {

	@Autowired
	private ButtonRepository buttonRepository;

	@Autowired
	private RoleVoCacheService roleVoCacheService;

	@Autowired
	private NebulaToolkitService nebulaToolkitService;

	@Override
	public ButtonVo findById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.toVo(this.buttonRepository.findDateilsById(id));
	}

	@Override
	public ButtonVo findByCode(String code) {
		if (StringUtils.isBlank(code)) {
			return null;
		}
		return this.toVo(this.buttonRepository.findByCode(code));
	}

	/**
	 * 当前租户下，指定账户通过角色获得的全部按钮
	 */
	@Override
	public Set<ButtonVo> findByAcconut(String account) {
		// The tenant comes from TenantUtils, not from a parameter. When it is blank, the result is
		// an empty set.
		String tenantCode = TenantUtils.getTenantCode();
		if (StringUtils.isAnyBlank(account, tenantCode)) {
			return Sets.newHashSet();
		}
		Set<RoleVo> roles = this.roleVoCacheService.findByTenantCodeAndUserAccount(tenantCode, account);
		if (CollectionUtils.isEmpty(roles)) {
			return Sets.newHashSet();
		}
		// All role codes go to the repository in one query, scoped to the same tenant.
		List<String> roleCodes = roles.stream().map(RoleVo::getRoleCode).collect(Collectors.toList());
		return this.toVos(this.buttonRepository.findByRoleCodesAndTenantCode(roleCodes, tenantCode));
	}

	@Override
	public Set<ButtonVo> findByTopCompetenceId(String topCompetenceId) {
		if (StringUtils.isBlank(topCompetenceId)) {
			return Sets.newHashSet();
		}
		return this.toVos(this.buttonRepository.findByTopCompetenceId(topCompetenceId));
	}

	@Override
	public Set<ButtonVo> findByTopCompetenceIds(Set<String> topCompetenceIds) {
		if (CollectionUtils.isEmpty(topCompetenceIds)) {
			return Sets.newHashSet();
		}
		return this.toVos(this.buttonRepository.findByTopCompetenceIds(topCompetenceIds));
	}

	/**
	 * 当前租户下，指定角色在指定菜单下可以使用的按钮
	 */
	@Override
	public Set<ButtonVo> findByRoleCodesAndTopCompetenceId(List<String> roleCodes, String topCompetenceId) {
		String tenantCode = TenantUtils.getTenantCode();
		if (CollectionUtils.isEmpty(roleCodes) || StringUtils.isAnyBlank(topCompetenceId, tenantCode)) {
			return Sets.newHashSet();
		}
		// The LinkedHashSet merges results across roles and keeps first-seen order. Whether a
		// button granted by two roles appears once depends on ButtonEntity's equals and hashCode.
		Set<ButtonEntity> buttons = Sets.newLinkedHashSet();
		// This is one repository query per role code, so three codes mean three queries.
		for (String roleCode : roleCodes) {
			Set<ButtonEntity> roleButtons = this.buttonRepository.findByRoleCodeAndTopCompetenceIdAndTenantCode(roleCode, topCompetenceId, tenantCode);
			if (!CollectionUtils.isEmpty(roleButtons)) {
				buttons.addAll(roleButtons);
			}
		}
		return this.toVos(buttons);
	}

	private Set<ButtonVo> toVos(Set<ButtonEntity> buttons) {
		// Both null and an empty input give a new empty HashSet.
		if (CollectionUtils.isEmpty(buttons)) {
			return Sets.newHashSet();
		}
		// The LinkedHashSet keeps the iteration order of the given set.
		Set<ButtonVo> results = Sets.newLinkedHashSet();
		for (ButtonEntity button : buttons) {
			results.add(this.toVo(button));
		}
		return results;
	}

	private ButtonVo toVo(ButtonEntity button) {
		if (button == null) {
			return null;
		}
		// A null result from the repository makes the single-lookup methods return null. Otherwise
		// the copy is made and topCompetenceCode is filled in afterwards from the entity relation.
		ButtonVo buttonVo = this.nebulaToolkitService.copyObjectByWhiteList(button, ButtonVo.class, LinkedHashSet.class, ArrayList.class);
		this.fillTopCompetenceCode(button, buttonVo);
		return buttonVo;
	}

	/**
	 * When the button has no top competence, topCompetenceCode is left as the copy produced it.
	 */
	private void fillTopCompetenceCode(ButtonEntity button, ButtonVo buttonVo) {
		CompetenceEntity topCompetence = button.getTopCompetence();
		if (topCompetence != null) {
			buttonVo.setTopCompetenceCode(topCompetence.getCode());
		}
	}
}
