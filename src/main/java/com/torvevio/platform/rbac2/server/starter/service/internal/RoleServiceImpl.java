/*
 * Maintains tenant-scoped roles: create, rename and comment, delete, enable and disable, plus
 * detail lookups. Writes stamp time and account, taken from Spring Security's current
 * Authentication or "admin" when there is none. Changes ask RoleVoCacheService to refresh: by
 * tenant after create and delete, and by tenant and role code after update and status changes.
 * Optional RoleEventListener beans receive a RoleVo copy on create and on delete.
 */
package com.torvevio.platform.rbac2.server.starter.service.internal;

import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.rbac2.sdk.event.RoleEventListener;
import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.sdk.vo.RoleVo;
import com.torvevio.platform.rbac2.server.starter.dto.RoleConditionDto;
import com.torvevio.platform.rbac2.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac2.server.starter.repository.RoleRepository;
import com.torvevio.platform.rbac2.server.starter.service.RoleService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.google.common.collect.Sets;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 角色（租户维度）的基本维护服务；角色变化后通知各节点刷新该租户的角色缓存
 */
public class RoleServiceImpl implements RoleService {

	@Autowired
	private RoleRepository roleRepository;

	@Autowired
	private RoleVoCacheService roleVoCacheService;

	@Autowired
	private NebulaToolkitService nebulaToolkitService;

	/**
	 * With required=false the field stays null when no listener beans exist. The isEmpty checks
	 * cover that case.
	 */
	@Autowired(required = false)
	private List<RoleEventListener> roleEventListeners;

	@Override
	@Transactional
	public RoleEntity create(RoleEntity role) {
		Validate.notNull(role, "添加操作时，角色描述信息必须填写");
		Validate.isTrue(StringUtils.isBlank(role.getId()), "添加角色时，不能传入角色的主键信息");
		Validate.notBlank(role.getRoleCode(), "角色编码必须填写");
		Validate.notBlank(role.getRoleName(), "角色名称必须填写");
		// The role's own tenant code takes precedence, and the current tenant is used only when it
		// is blank. Either way a tenant must resolve.
		String tenantCode = StringUtils.isBlank(role.getTenantCode()) ? TenantUtils.getTenantCode() : role.getTenantCode();
		Validate.notBlank(tenantCode, "添加角色时，必须能够确定租户信息");
		role.setTenantCode(tenantCode);
		// Both role code and role name must be unique within the tenant, not across tenants.
		Validate.isTrue(this.roleRepository.findByTenantCodeAndRoleCode(tenantCode, role.getRoleCode()) == null,
				"角色编码[%s]已经存在，请检查", role.getRoleCode());
		Validate.isTrue(this.roleRepository.findByTenantCodeAndRoleName(tenantCode, role.getRoleName()) == null,
				"角色名称[%s]已经存在，请检查", role.getRoleName());
		RoleEntity parent = role.getParent();
		// The parent must exist and belong to the same tenant. For example, a role in tenant A
		// cannot have a parent from tenant B.
		if (parent != null && StringUtils.isNotBlank(parent.getId())) {
			RoleEntity dbParent = this.roleRepository.findById(parent.getId()).orElse(null);
			Validate.notNull(dbParent, "没有发现指定的父级角色");
			Validate.isTrue(StringUtils.equals(tenantCode, dbParent.getTenantCode()), "父级角色必须属于同一租户");
			role.setParent(dbParent);
		} else {
			role.setParent(null);
		}
		Date now = new Date();
		String account = this.currentAccount();
		role.setTstatus(role.getTstatus() == null ? NormalStatusEnum.ENABLE.getStatus() : role.getTstatus());
		role.setCreateTime(now);
		role.setCreateAccount(account);
		role.setModifyTime(now);
		role.setModifyAccount(account);
		// Bindings are cleared, so a newly created role never carries competences or buttons.
		role.setCompetences(null);
		role.setButtons(null);
		this.roleRepository.save(role);

		if (!CollectionUtils.isEmpty(this.roleEventListeners)) {
			// The role is copied once, and the same RoleVo is passed to every listener in list
			// order.
			RoleVo roleVo = this.nebulaToolkitService.copyObjectByWhiteList(role, RoleVo.class, LinkedHashSet.class, ArrayList.class);
			for (RoleEventListener roleEventListener : this.roleEventListeners) {
				roleEventListener.onCreated(roleVo);
			}
		}
		this.roleVoCacheService.notifyCacheRefresh(tenantCode);
		return role;
	}

	/**
	 * 只修改角色名称和说明，角色编码、租户、状态不会在这里被修改
	 */
	@Override
	@Transactional
	public RoleEntity update(RoleEntity role) {
		Validate.notNull(role, "修改操作时，角色描述信息必须填写");
		Validate.notBlank(role.getId(), "修改角色时，必须传入角色的主键信息");
		RoleEntity dbRole = this.roleRepository.findById(role.getId()).orElse(null);
		Validate.notNull(dbRole, "没有发现需要修改的角色信息");
		if (StringUtils.isNotBlank(role.getRoleName()) && !StringUtils.equals(role.getRoleName(), dbRole.getRoleName())) {
			RoleEntity sameName = this.roleRepository.findByTenantCodeAndRoleName(dbRole.getTenantCode(), role.getRoleName());
			Validate.isTrue(sameName == null, "角色名称[%s]已经存在，请检查", role.getRoleName());
			dbRole.setRoleName(role.getRoleName());
		}
		// A null comment keeps the old one, while an empty string replaces it.
		if (role.getComment() != null) {
			dbRole.setComment(role.getComment());
		}
		dbRole.setModifyTime(new Date());
		dbRole.setModifyAccount(this.currentAccount());
		this.roleRepository.save(dbRole);
		this.roleVoCacheService.notifyCacheRefresh(dbRole.getTenantCode(), dbRole.getRoleCode());
		return dbRole;
	}

	/**
	 * 只能删除没有子角色、没有绑定功能和按钮的角色
	 */
	@Override
	@Transactional
	public void deleteByIds(String[] ids) {
		Validate.isTrue(ids != null && ids.length > 0, "删除角色时，必须至少传入一个角色主键");
		Set<String> tenantCodes = Sets.newHashSet();
		for (String id : ids) {
			RoleEntity role = this.roleRepository.findDetailsById(id);
			Validate.notNull(role, "没有发现指定的角色信息[%s]", id);
			Validate.isTrue(CollectionUtils.isEmpty(role.getCompetences()), "角色[%s]还绑定有功能，不能删除", role.getRoleCode());
			Validate.isTrue(CollectionUtils.isEmpty(role.getButtons()), "角色[%s]还绑定有按钮，不能删除", role.getRoleCode());
			Validate.isTrue(CollectionUtils.isEmpty(this.roleRepository.findByTenantCodeAndParent(role.getTenantCode(), role.getId())),
					"角色[%s]还有下级角色，不能删除", role.getRoleCode());
			RoleVo roleVo = this.nebulaToolkitService.copyObjectByWhiteList(role, RoleVo.class, LinkedHashSet.class, ArrayList.class);
			this.roleRepository.delete(role);
			if (!CollectionUtils.isEmpty(this.roleEventListeners)) {
				for (RoleEventListener roleEventListener : this.roleEventListeners) {
					roleEventListener.onDeleted(roleVo);
				}
			}
			tenantCodes.add(role.getTenantCode());
		}
		tenantCodes.forEach(this.roleVoCacheService::notifyCacheRefresh);
	}

	@Override
	@Transactional
	public void enable(String[] ids) {
		this.updateStatus(ids, NormalStatusEnum.ENABLE.getStatus());
	}

	@Override
	@Transactional
	public void disable(String[] ids) {
		this.updateStatus(ids, NormalStatusEnum.DISABLE.getStatus());
	}

	/**
	 * Every role must exist. Each role is saved and refreshed by tenant and role code one at a
	 * time, so n ids send n refresh requests.
	 */
	private void updateStatus(String[] ids, Integer status) {
		Validate.isTrue(ids != null && ids.length > 0, "修改角色状态时，必须至少传入一个角色主键");
		for (String id : ids) {
			RoleEntity role = this.roleRepository.findById(id).orElse(null);
			Validate.notNull(role, "没有发现指定的角色信息[%s]", id);
			role.setTstatus(status);
			role.setModifyTime(new Date());
			role.setModifyAccount(this.currentAccount());
			this.roleRepository.save(role);
			this.roleVoCacheService.notifyCacheRefresh(role.getTenantCode(), role.getRoleCode());
		}
	}

	@Override
	public RoleEntity findDetailsById(String id) {
		if (StringUtils.isBlank(id)) {
			return null;
		}
		return this.roleRepository.findDetailsById(id);
	}

	@Override
	public Set<RoleEntity> findDetailsByIds(List<String> ids) {
		if (CollectionUtils.isEmpty(ids)) {
			return Sets.newHashSet();
		}
		return this.roleRepository.findByIds(ids);
	}

	@Override
	public RoleEntity findDetailsByCode(String tenantCode, String code) {
		if (StringUtils.isAnyBlank(tenantCode, code)) {
			return null;
		}
		RoleEntity role = this.roleRepository.findByTenantCodeAndRoleCode(tenantCode, code);
		// This takes two lookups: by code to get the id, then by id for the details.
		return role == null ? null : this.roleRepository.findDetailsById(role.getId());
	}

	@Override
	public Set<RoleEntity> findDetailsByCodes(String tenantCode, List<String> codes) {
		if (StringUtils.isBlank(tenantCode) || CollectionUtils.isEmpty(codes)) {
			return Sets.newHashSet();
		}
		// Codes are turned into a set, so duplicates in the list do not repeat in the query.
		return this.roleRepository.findByTenantCodeAndRoleCodes(tenantCode, Sets.newHashSet(codes));
	}

	@Override
	public Page<RoleEntity> findByConditions(RoleConditionDto conditionDto, Pageable pageable) {
		conditionDto = conditionDto == null ? new RoleConditionDto() : conditionDto;
		// The search is scoped to the current tenant by default. If that is blank too, the
		// repository adds no tenant clause and every tenant matches.
		if (StringUtils.isBlank(conditionDto.getTenantCode())) {
			conditionDto.setTenantCode(TenantUtils.getTenantCode());
		}
		pageable = pageable == null ? PageRequest.of(0, 50) : pageable;
		return this.roleRepository.findByConditions(conditionDto, pageable);
	}

	private String currentAccount() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// With no Authentication in the security context, "admin" is recorded as the account.
		return authentication == null ? "admin" : authentication.getName();
	}
}
