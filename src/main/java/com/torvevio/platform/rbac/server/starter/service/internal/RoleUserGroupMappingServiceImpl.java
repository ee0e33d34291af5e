/*
 * Keeps the mapping rows between roles and user groups, with batch bind, unbind and replace
 * operations from either side: one role with many group codes, or one group with many roles. Every
 * bind path resolves its role and group through RoleService and UserGroupService and reads the
 * RBAC setting once before its loop. It then runs validateBindRole on each pair, and only after
 * that saves a new mapping whose RoleEntity carries just the role id and role code. The rebind
 * paths first delete all existing rows for the role or group and then bind the given list.
 * findByRoleCode reads the mappings back as user group views.
 */
package com.torvevio.platform.rbac.server.starter.service.internal;

import com.torvevio.platform.common.enums.RbacRelationEnum;
import com.torvevio.platform.rbac.server.service.RbacSettingService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.service.RoleUserGroupMappingService;
import com.torvevio.platform.rbac.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac.server.starter.entity.RoleUserGroupMappingEntity;
import com.torvevio.platform.rbac.server.starter.repository.RoleUserGroupMappingRepository;
import com.torvevio.platform.rbac.server.vo.RbacSettingVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.userGroup.UserGroupService;
import com.torvevio.platform.user.common.vo.UserGroupVo;
import com.google.common.collect.Lists;

import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * @Description 用户组-角色映射关系 Service实现
 */
public class RoleUserGroupMappingServiceImpl implements RoleUserGroupMappingService {

	@Autowired
	private RbacSettingService rbacSettingService;

	@Autowired
	private RoleUserGroupMappingRepository roleUserGroupMappingRepository;

	@Autowired
	private UserGroupService userGroupService;

	@Autowired
	private RoleService roleService;

	@Transactional
	@Override
	public void bindUserGroups(String roleId, String[] userGroupCodes) {
		// A blank role id or a null or empty code array is rejected before any lookup, and a role
		// id that finds no role then fails through Validate.notNull.
		Validate.notBlank(roleId, "进行用户组-角色绑定时，必须指定当前的角色信息!!");
		// 输入的用户组code数组不能为空
		Validate.isTrue(userGroupCodes != null && userGroupCodes.length > 0,
				"进行用户组-角色绑定时,至少传入一个组织机构编号信息!!");

		// 找到当前的角色信息
		RoleVo role = roleService.findById(roleId);
		Validate.notNull(role, "未找到角色信息");
		// 找到当前数据权限 设置
		RbacSettingVo rbacSettingVo = rbacSettingService.findRbacSetting();

		// Codes are checked and saved one at a time, so a failing check throws and stops the loop
		// after earlier codes in this call were already saved.
		for (String code : userGroupCodes) {
			UserGroupVo userGroupVo = this.userGroupService.findByCode(code);
			Validate.notNull(userGroupVo, "未找到用户组：%s", code);

			// 判断是否 绑定数据权限绑定数据规范 防止 重复绑定
			this.validateBindRole(rbacSettingVo, role, userGroupVo);

			// The RoleEntity is built with only the role id and role code, enough to link the
			// mapping to the role; the stored group code is the code as passed in.
			RoleUserGroupMappingEntity entity = new RoleUserGroupMappingEntity();
			RoleEntity currentRole = new RoleEntity();
			currentRole.setId(roleId);
			currentRole.setRoleCode(role.getRoleCode());
			entity.setRole(currentRole);
			entity.setGroupCode(code);

			this.roleUserGroupMappingRepository.save(entity);
		}

	}

	@Transactional
	@Override
	public void unbindUserGroups(String roleId, String[] userGroupCodes) {
		Validate.notBlank(roleId, "进行用户组-角色解绑时，必须指定当前的角色信息!!");
		// 输入的用户组code数组不能为空
		Validate.isTrue(userGroupCodes != null && userGroupCodes.length > 0,
				"进行用户组-角色解绑时,至少传入一个用户组编号信息!!");

		// 找到当前的角色信息
		RoleVo role = roleService.findById(roleId);
		Validate.notNull(role, "未找到角色信息");

		// A code with no mapping for this role is skipped without error, and group codes are not
		// looked up, so unknown groups are not rejected here.
		for (String code : userGroupCodes) {
			RoleUserGroupMappingEntity entity = roleUserGroupMappingRepository
					.findByRoleAndGroupCode(role.getRoleCode(), code);
			if (entity != null) {
				this.roleUserGroupMappingRepository.delete(entity);
			}
		}

	}

	@Transactional
	@Override
	public void reBindUserGroup(String roleId, String[] userGroupCodes) {
		Validate.notBlank(roleId, "角色绑定用户组时，角色编码不能为空");
		// 找到当前的角色信息
		RoleVo role = roleService.findById(roleId);
		Validate.notNull(role, "未找到对应角色信息，请检查");
		String[] currentUserGroupCodes = userGroupCodes;
		// A null array is treated as empty, so the call then only removes every group binding of
		// the role.
		if (currentUserGroupCodes == null) {
			currentUserGroupCodes = new String[0];
		}
		// 解绑所有数据
		this.roleUserGroupMappingRepository.deleteByRoleCode(role.getRoleCode());

		// 找到当前数据权限设置
		RbacSettingVo rbacSettingVo = this.rbacSettingService
				.findRbacSetting();
		// The role's old bindings are deleted before this loop starts, so the duplicate and
		// relation checks run after that delete in this call.
		for (String groupCode : currentUserGroupCodes) {
			UserGroupVo userGroupVo = this.userGroupService
					.findByCode(groupCode);
			Validate.notNull(userGroupVo, "未找到用户组：%s", groupCode);

			// 判断是否 绑定数据权限绑定数据规范 防止 重复绑定
			this.validateBindRole(rbacSettingVo, role, userGroupVo);

			// 数据保存
			RoleUserGroupMappingEntity mapping = new RoleUserGroupMappingEntity();
			RoleEntity currentRole = new RoleEntity();
			currentRole.setId(roleId);
			currentRole.setRoleCode(role.getRoleCode());

			mapping.setRole(currentRole);
			mapping.setGroupCode(groupCode);

			this.roleUserGroupMappingRepository.save(mapping);
		}

	}

	/**
	 * @Description 判断是否 绑定数据规范
	 */
	private void validateBindRole(RbacSettingVo rbacSettingVo, RoleVo role,
			UserGroupVo userGroupVo) {
		// 防止 重复绑定
		long count = this.roleUserGroupMappingRepository.countByRoleAndGroupCode(role.getRoleCode(), userGroupVo.getGroupCode());
		// Whatever the relation setting, a role and group that are already paired are rejected
		// first. The branches below add checks for the configured relation, and if it matches none
		// of them only this pair check applies.
		Validate.isTrue(count == 0, "在批量绑定时指定用户组[%s]已经绑定了，不能重复绑定，请检查!!", userGroupVo.getGroupName());

		// 获取绑定关系
		int bindRelation = rbacSettingVo.getRoleGroupRelation();

		// The many-to-many branch repeats the same pair count as above, so it adds no further
		// limit.
		if (bindRelation == RbacRelationEnum.MANY_TO_MANY.getRelation()
				.intValue()) {
			// 多对多
			count = this.roleUserGroupMappingRepository.countByRoleAndGroupCode(role.getRoleCode(),
					userGroupVo.getGroupCode());
			Validate.isTrue(count == 0, "在批量绑定时,角色和用户组多对多，指定组织机构[%s]已经绑定了，不能重复绑定，请检查!!",
					userGroupVo.getGroupName());
		}

		// Many-to-one lets a role hold at most one group: with role R already bound to group A,
		// binding R to group B finds countByRole(R) = 1 and throws.
		if (bindRelation == RbacRelationEnum.MANY_TO_ONE.getRelation()
				.intValue()) {
			// 多对一
			count = this.roleUserGroupMappingRepository.countByRole(role.getRoleCode());
			Validate.isTrue(count == 0,
					"在批量绑定时,角色和用户组多对一，指定角色[%s]已经绑定了用户组，不能继续绑定，请检查!!",
					role.getRoleName());
		}

		// One-to-many lets a group hold at most one role, counted across all roles by the group's
		// code.
		if (bindRelation == RbacRelationEnum.ONE_TO_MANY.getRelation()
				.intValue()) {
			// 一对多
			count = this.roleUserGroupMappingRepository.countByUserGroupCode(userGroupVo.getGroupCode());
			Validate.isTrue(count == 0,
					"在批量绑定时,角色和用户组一对多，指定用户组[%s]角色，不能继续绑定，请检查!!",
					userGroupVo.getGroupName());
		}

		// One-to-one applies both limits, role side first and then group side, so each role and
		// each group appear in at most one mapping.
		if (bindRelation == RbacRelationEnum.ONE_TO_ONE.getRelation()
				.intValue()) {
			// 一对一
			count = this.roleUserGroupMappingRepository.countByRole(role.getRoleCode());
			Validate.isTrue(count == 0,
					"在批量绑定时,角色和用户组一对一，指定角色[%s]已经绑定了用户组，不能继续绑定，请检查!!",
					role.getRoleName());

			long countRole = this.roleUserGroupMappingRepository.countByUserGroupCode(userGroupVo
					.getGroupCode());
			Validate.isTrue(countRole == 0,
					"在批量绑定时,角色和用户组一对一，指定用户组[%s]角色，不能继续绑定，请检查!!",
					userGroupVo.getGroupName());
		}

	}

	@Transactional
	@Override
	public void bindUserGroupRoles(String userGroupCode, String[] roleIds) {
		// This mirrors bindUserGroups from the group side: roles are given by id, the group is
		// resolved once, and each role is validated against it.
		Validate.notBlank(userGroupCode, "进行用户组-角色绑定时，必须指定当前用户组信息!!");
		// 输入的角色id数组不能为空
		Validate.isTrue(roleIds != null && roleIds.length > 0,
				"进行用户组-角色绑定时,至少传入一个角色id信息!!");

		UserGroupVo userGroupVo = userGroupService.findByCode(userGroupCode);
		Validate.notNull(userGroupVo, "未找到用户组: %s", userGroupCode);
		// 找到当前数据权限 设置
		RbacSettingVo rbacSetting = this.rbacSettingService.findRbacSetting();
		for (String roleId : roleIds) {
			RoleVo role = this.roleService.findById(roleId);
			Validate.notNull(role, "未找到角色信息：%s", roleId);

			// 判断是否 绑定数据权限绑定数据规范 防止 重复绑定
			this.validateBindRole(rbacSetting, role, userGroupVo);

			RoleUserGroupMappingEntity mapping = new RoleUserGroupMappingEntity();
			RoleEntity currentRole = new RoleEntity();
			currentRole.setId(role.getId());
			currentRole.setRoleCode(role.getRoleCode());

			mapping.setRole(currentRole);
			mapping.setGroupCode(userGroupCode);
			// saveAndFlush writes each row before the next role is validated. In a one-to-many
			// setting, passing roles [R1, R2] saves R1 and then fails on R2, because the group's
			// count is already 1.
			this.roleUserGroupMappingRepository.saveAndFlush(mapping);

		}

	}

	@Transactional
	@Override
	public void unbindUserGroupRoles(String userGroupCode, String[] roleIds) {
		Validate.notBlank(userGroupCode, "进行用户组-角色解绑时，必须指定当前的用户组信息!!");
		// 输入的角色id数组不能为空
		Validate.isTrue(roleIds != null && roleIds.length > 0,
				"进行用户组-角色绑定时,至少传入一个角色id信息!!");

		// Unlike unbindUserGroups, every role id here must resolve or the call throws, possibly
		// after earlier mappings in the loop were deleted; the group itself is not looked up.
		for (String roleId : roleIds) {
			RoleVo role = this.roleService.findById(roleId);
			Validate.notNull(role, "未找到角色信息：%s", roleId);

			RoleUserGroupMappingEntity mapping = this.roleUserGroupMappingRepository
					.findByRoleAndGroupCode(role.getRoleCode(),
							userGroupCode);
			if (mapping != null) {
				this.roleUserGroupMappingRepository.delete(mapping);
			}
		}
	}

	@Transactional
	@Override
	public void reBindUserGroupRoles(String userGroupCode, String[] roleCodes) {
		Validate.notBlank(userGroupCode, "用户组重新进行角色绑定，用户组编码不能为空");
		// 找到当前的用户组信息
		UserGroupVo userGroupVo = userGroupService.findByCode(userGroupCode);
		Validate.notNull(userGroupVo, "未找到对应用户组信息，请检查");
		// Roles here are given by role code, not id, and a null array becomes empty, which leaves
		// the group with no roles after the delete below.
		String[] currentRoleCodes = roleCodes;
		if (currentRoleCodes == null) {
			currentRoleCodes = new String[0];
		}

		// 解绑原来的
		this.roleUserGroupMappingRepository.deleteByGroupCode(userGroupVo
				.getGroupCode());

		// 找到当前数据权限设置
		RbacSettingVo rbacSettingVo = this.rbacSettingService
				.findRbacSetting();
		// 重新保存
		for (String roleCode : currentRoleCodes) {
			RoleVo role = roleService.findByCode(roleCode);
			Validate.notNull(role, "未找到编码为[%s]角色,请检查!!", roleCode);

			// 判断是否 绑定数据权限绑定数据规范 防止 重复绑定
			this.validateBindRole(rbacSettingVo, role, userGroupVo);

			RoleUserGroupMappingEntity mapping = new RoleUserGroupMappingEntity();
			RoleEntity currentRole = new RoleEntity();
			currentRole.setId(role.getId());
			currentRole.setRoleCode(role.getRoleCode());

			mapping.setRole(currentRole);
			mapping.setGroupCode(userGroupCode);
			this.roleUserGroupMappingRepository.save(mapping);
		}
	}

	@Override
	public List<UserGroupVo> findByRoleCode(String roleCode) {
		// This never returns null: a blank code, or a null or empty group result, gives a new
		// empty list.
		if (StringUtils.isBlank(roleCode)) {
			return Lists.newArrayList();
		}
		List<String> groupCodes = this.roleUserGroupMappingRepository.findGroupCodesByRoleCode(roleCode);
		List<UserGroupVo> userGroups = this.userGroupService.findByGroupCodes(groupCodes);

		if (CollectionUtils.isEmpty(userGroups)) {
			return Lists.newArrayList();
		}

		return userGroups;
	}

}
