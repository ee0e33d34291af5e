/*
 * Keeps links between roles and positions: each link is a mapping row holding a role (by id and
 * role code) and a position code. Links can be created, removed or replaced from either side. Bind
 * paths look up the role through RoleService and the position through PositionService, then check
 * the configured cardinality from RbacSettingService in validateBindPosition before saving. Rebind
 * paths first bulk-delete every link on one side, then bind the deduplicated new set. The paged
 * queries collect position ids or codes from the links and hand a condition map to
 * PositionService.findByConditions for filtering and paging.
 */
package com.torvevio.platform.rbac.server.starter.service.internal;

import com.torvevio.platform.common.enums.RbacRelationEnum;
import com.torvevio.platform.core.annotations.NebulaServiceMethod;
import com.torvevio.platform.core.annotations.ServiceMethodParam;
import com.torvevio.platform.rbac.server.service.RbacSettingService;
import com.torvevio.platform.rbac.server.service.RolePositionMappingService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac.server.starter.entity.RolePositionMappingEntity;
import com.torvevio.platform.rbac.server.starter.repository.RolePositionMappingRepository;
import com.torvevio.platform.rbac.server.vo.RbacSettingVo;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.util.CollectionUtils;

public class RolePositionMappingServiceImpl implements RolePositionMappingService {

	/**
	 * Mapping rows are found and counted by role code and position code, not by role id, so each
	 * method turns a role id into its code before touching this repository.
	 */
	@Autowired
	private RolePositionMappingRepository rolePositionMappingRepository;
	@Autowired
	private RoleService roleService;
	@Autowired
	private PositionService positionService;
	@Autowired
	private RbacSettingService rbacSettingService;

	/**
	 * Binds each given position code to one role. Under the annotation's default rollback for
	 * unchecked exceptions, a failed lookup or check partway through the array undoes the mappings
	 * already saved in this call.
	 */
	@Override
	@Transactional
	public void bindPositions(String roleId, String[] positionCodes) {
		Validate.notBlank(roleId, "进行角色-岗位绑定时，必须指定当前的角色信息!!");
		Validate.isTrue(positionCodes != null && positionCodes.length > 0, "进行角色-岗位绑定时,至少传入一个岗位编号信息!!");

		RoleVo role = roleService.findById(roleId);
		Validate.notNull(role, "未找到角色信息：%s", roleId);
		// The relation setting is read once, so every code in the batch is checked against the
		// same cardinality rule.
		RbacSettingVo rbacSetting = rbacSettingService.findRbacSetting();
		for (String positionCode : positionCodes) {
			PositionVo positionVo = positionService.findByCode(positionCode);
			Validate.notNull(positionVo, "未找到岗位：%s", positionCode);
			validateBindPosition(rbacSetting, role, positionVo);

			RolePositionMappingEntity mapping = new RolePositionMappingEntity();
			// The role entity is built rather than loaded, carrying only the id and role code the
			// mapping needs to reference it.
			RoleEntity currentRole = new RoleEntity();
			currentRole.setId(roleId);
			currentRole.setRoleCode(role.getRoleCode());
			mapping.setRole(currentRole);
			mapping.setPositionCode(positionCode);
			rolePositionMappingRepository.save(mapping);
		}
	}

	/**
	 * Removes the given links for one role. Codes with no existing mapping are skipped without
	 * error, but an unknown role id fails the whole call.
	 */
	@Override
	@Transactional
	public void unbindPositions(String roleId, String[] positionCodes) {
		Validate.notBlank(roleId, "进行角色-岗位绑定时，必须指定当前的角色信息!!");
		Validate.isTrue(positionCodes != null && positionCodes.length > 0, "进行角色-岗位绑定时,至少传入一个岗位编号信息!!");

		RoleVo role = roleService.findById(roleId);
		Validate.notNull(role, "未找到角色信息：%s", roleId);
		for (String positionCode : positionCodes) {
			RolePositionMappingEntity mapping = rolePositionMappingRepository.findByRoleAndPositionCode(role.getRoleCode(), positionCode);
			if (mapping != null) {
				rolePositionMappingRepository.delete(mapping);
			}
		}
	}

	/**
	 * Unbinds every position that findByRoleId resolves for the role. A role with no resolvable
	 * positions returns at once, because unbindPositions rejects an empty array.
	 */
	@Transactional
	public void unbindAllByRoleId(String roleId) {
		Validate.notBlank(roleId, "角色主键不能为空");
		Set<PositionVo> positionVos = findByRoleId(roleId);
		if (CollectionUtils.isEmpty(positionVos)) {
			return;
		}

		String[] positionCodeArray = getPositionCodeArray(positionVos);
		unbindPositions(roleId, positionCodeArray);
	}

	/**
	 * Replaces all links of a role with the given codes. A null or empty array only clears them,
	 * and duplicate codes collapse in the set so each is bound once.
	 */
	@Override
	@Transactional
	public void rebindPositions(String roleId, String[] positionCodes) {
		Validate.notBlank(roleId, "传入的角色id不能为空!!");

		RoleVo role = roleService.findById(roleId);
		Validate.notNull(role, "未找到角色信息：%s", roleId);

		Set<String> currentPositionCodes = new HashSet<>();
		if (positionCodes != null) {
			for (String positionCode : positionCodes) {
				currentPositionCodes.add(positionCode);
			}
		}

		// The bulk delete is flushed before validation so that the count queries in
		// validateBindPosition run against the database without the removed rows. For example,
		// under ONE_TO_ONE, rebinding role R from A to A would otherwise fail on the old R-A row.
		rolePositionMappingRepository.unbindRoleCode(role.getRoleCode());
		rolePositionMappingRepository.flush();

		RbacSettingVo rbacSetting = rbacSettingService.findRbacSetting();
		for (String bindPositionCode : currentPositionCodes) {
			PositionVo positionVo = positionService.findByCode(bindPositionCode);
			Validate.notNull(positionVo, "未找到岗位：%s", bindPositionCode);
			validateBindPosition(rbacSetting, role, positionVo);

			RolePositionMappingEntity mapping = new RolePositionMappingEntity();
			RoleEntity currentRole = new RoleEntity();
			currentRole.setId(roleId);
			currentRole.setRoleCode(role.getRoleCode());
			mapping.setRole(currentRole);
			mapping.setPositionCode(bindPositionCode);
			rolePositionMappingRepository.save(mapping);
		}
	}

	// Checks the existing bindings against the configured role-position relation before a new binding is saved
	private void validateBindPosition(RbacSettingVo rbacSetting, RoleVo role, PositionVo positionVo) {
		// This pair check applies whatever the relation setting is, so a role-position pair can
		// never be saved twice through this method.
		long count = rolePositionMappingRepository.countByRoleAndPosition(role.getRoleCode(), positionVo.getCode());
		Validate.isTrue(count == 0L, "在批量绑定时,指定岗位[%s]已经绑定了，不能重复绑定，请检查!!", positionVo.getName());

		if (rbacSetting.getRolePositionRelation() == RbacRelationEnum.MANY_TO_MANY.getRelation()) {
			count = rolePositionMappingRepository.countByRoleAndPosition(role.getRoleCode(), positionVo.getCode());
			Validate.isTrue(count == 0L, "在批量绑定时,角色和岗位多对多，指定岗位[%s]已经绑定了，不能重复绑定，请检查!!", positionVo.getName());
		}
		// MANY_TO_ONE lets a role hold at most one position. For example, binding codes B and C to
		// a role with no links: B passes with countByRole 0, then C sees B and the count of 1
		// fails the batch.
		if (rbacSetting.getRolePositionRelation() == RbacRelationEnum.MANY_TO_ONE.getRelation()) {
			count = rolePositionMappingRepository.countByRole(role.getRoleCode());
			Validate.isTrue(count == 0L, "在批量绑定时,角色和岗位多对一，指定角色[%s]已经绑定了岗位，不能继续绑定，请检查!!", role.getRoleName());
		}
		// ONE_TO_MANY lets a position belong to at most one role, so the count is taken over the
		// position code across all roles.
		if (rbacSetting.getRolePositionRelation() == RbacRelationEnum.ONE_TO_MANY.getRelation()) {
			count = rolePositionMappingRepository.countByPositionCode(positionVo.getCode());
			Validate.isTrue(count == 0L, "在批量绑定时,角色和岗位一对多，指定岗位[%s]已经绑定了角色，不能继续绑定，请检查!!", positionVo.getName());
		}
		// ONE_TO_ONE applies both limits: the role must have no position yet and the position must
		// have no role yet.
		if (rbacSetting.getRolePositionRelation() == RbacRelationEnum.ONE_TO_ONE.getRelation()) {
			count = rolePositionMappingRepository.countByRole(role.getRoleCode());
			Validate.isTrue(count == 0L, "在批量绑定时,角色和岗位一对一，指定角色[%s]已经绑定了岗位，不能继续绑定，请检查!!", role.getRoleName());

			count = rolePositionMappingRepository.countByPositionCode(positionVo.getCode());
			Validate.isTrue(count == 0L, "在批量绑定时,角色和岗位一对一，指定岗位[%s]已经绑定了角色，不能继续绑定，请检查!!", positionVo.getName());
		}
	}

	/**
	 * Binds one position to several roles, the mirror of bindPositions. The position is resolved
	 * once, while each role id is resolved and checked inside the loop.
	 */
	@Override
	@Transactional
	public void bindPositionRoles(String positionCode, String[] roleIds) {
		Validate.notBlank(positionCode, "进行岗位-角色绑定时，必须指定当前的岗位信息!!");
		Validate.isTrue(roleIds != null && roleIds.length > 0, "进行岗位-角色绑定时,至少传入一个角色id信息!!");

		RbacSettingVo rbacSetting = rbacSettingService.findRbacSetting();

		PositionVo positionVo = positionService.findByCode(positionCode);
		Validate.notNull(positionVo, "未找到岗位：%s", positionCode);

		for (String roleId : roleIds) {
			RoleVo role = roleService.findById(roleId);
			Validate.notNull(role, "未找到角色信息：%s", roleId);

			validateBindPosition(rbacSetting, role, positionVo);

			RolePositionMappingEntity mapping = new RolePositionMappingEntity();
			RoleEntity currentRole = new RoleEntity();
			currentRole.setId(roleId);
			currentRole.setRoleCode(role.getRoleCode());
			mapping.setRole(currentRole);
			mapping.setPositionCode(positionCode);
			rolePositionMappingRepository.save(mapping);
		}
	}

	/**
	 * The position code is not looked up here; only each role must exist, and missing links are
	 * skipped.
	 */
	@Override
	@Transactional
	public void unbindPositionRoles(String positionCode, String[] roleIds) {
		Validate.notBlank(positionCode, "进行岗位-角色解绑时，必须指定当前的岗位信息!!");
		Validate.isTrue(roleIds != null && roleIds.length > 0, "进行岗位-角色解绑时,至少传入一个角色id信息!!");

		for (String roleId : roleIds) {
			RoleVo role = roleService.findById(roleId);
			Validate.notNull(role, "未找到角色信息：%s", roleId);

			RolePositionMappingEntity mapping = rolePositionMappingRepository.findByRoleAndPositionCode(role.getRoleCode(), positionCode);
			if (mapping != null) {
				rolePositionMappingRepository.delete(mapping);
			}
		}
	}

	/**
	 * Replaces all roles of a position. A null or empty array only clears them, and duplicate role
	 * ids are bound once.
	 */
	@Override
	@Transactional
	public void rebindPositionRoles(String positionCode, String[] roleIds) {
		Validate.notBlank(positionCode, "传入的岗位编号不能为空!!");

		PositionVo positionVo = positionService.findByCode(positionCode);
		Validate.notNull(positionVo, "未找到岗位：%s", positionCode);
		Set<String> currentRoleIds = new HashSet<>();
		if (roleIds != null) {
			for (String roleId : roleIds) {
				currentRoleIds.add(roleId);
			}
		}
		// All existing rows for the position are removed before the new roles are validated and
		// bound.
		rolePositionMappingRepository.unbindPositionCode(positionCode);

		RbacSettingVo rbacSetting = rbacSettingService.findRbacSetting();

		for (String bindRoleId : currentRoleIds) {
			RoleVo role = roleService.findById(bindRoleId);
			Validate.notNull(role, "未找到角色：%s", bindRoleId);

			validateBindPosition(rbacSetting, role, positionVo);

			RolePositionMappingEntity mapping = new RolePositionMappingEntity();
			RoleEntity currentRole = new RoleEntity();
			currentRole.setId(bindRoleId);
			currentRole.setRoleCode(role.getRoleCode());
			mapping.setRole(currentRole);
			mapping.setPositionCode(positionCode);
			rolePositionMappingRepository.save(mapping);
		}
	}

	/**
	 * Returns an empty set for a blank id, an unknown role or a null mapping list rather than
	 * failing. Codes whose detail lookup returns null are left out, and equal PositionVo values
	 * appear once.
	 */
	@Override
	public Set<PositionVo> findByRoleId(String roleId) {
		if (StringUtils.isBlank(roleId)) {
			return Sets.newHashSet();
		}
		RoleVo role = roleService.findById(roleId);
		if (role == null) {
			return Sets.newHashSet();
		}
		List<RolePositionMappingEntity> mappings = rolePositionMappingRepository.findByRole(role.getRoleCode());
		if (mappings == null) {
			return Sets.newHashSet();
		}
		Set<PositionVo> positionVos = new HashSet<>();
		for (RolePositionMappingEntity mapping : mappings) {
			PositionVo positionVo = positionService.findPositionDetailByCode(mapping.getPositionCode());
			if (positionVo != null) {
				positionVos.add(positionVo);
			}
		}
		return positionVos;
	}

	/**
	 * Pages the positions linked to the role, further filtered by name and userName. The flag
	 * value 1, against 0 in findNotBindRole, selects between the two lookups done in
	 * PositionService.
	 */
	@Override
	@NebulaServiceMethod(
		name = "RolePositionMappingService.findPageByRoleId",
		desc = "根据角色ID查询直接关联的岗位",
		returnPropertiesFilter = "",
		scope = NebulaServiceMethod.ScopeType.READ
	)
	public Page<PositionVo> findPageByRoleId(
			@ServiceMethodParam(name = "id")String roleId,
			@ServiceMethodParam(name = "name")String name,
			@ServiceMethodParam(name = "userName")String userName, 
			@ServiceMethodParam(name = "pageable")Pageable pageable) {
        if (StringUtils.isBlank(roleId)) {
			return new PageImpl<PositionVo>(Lists.<PositionVo> newArrayList(), pageable, 0);
		}

		Set<PositionVo> positionVosInRoleId = findByRoleId(roleId);
		// A role without links returns an empty page here, so the position query never runs with
		// an empty id list.
		if (CollectionUtils.isEmpty(positionVosInRoleId)) {
			return new PageImpl<PositionVo>(Lists.<PositionVo> newArrayList(), pageable, 0);
		}
		List<String> positionIdArray = getPositionIdList(positionVosInRoleId);

		HashMap<String, Object> condition = Maps.newHashMap();
		condition.put("ids", positionIdArray);
		condition.put("name", name);
		condition.put("userName", userName);
		condition.put("flag", 1);
		condition.put("pageable", pageable);

		return this.positionService.findByConditions(condition, pageable);

	}

	@Override
	@NebulaServiceMethod(
		name = "RolePositionMappingService.findNotBindRole",
		desc = "根据角色ID查询没有关联该角色的岗位",
		returnPropertiesFilter = "organization,positionLevel,parent",
		scope = NebulaServiceMethod.ScopeType.READ
	)
	public Page<PositionVo> findNotBindRole(
			@ServiceMethodParam(name = "id")String roleId,
			@ServiceMethodParam(name = "name")String name,
			@ServiceMethodParam(name = "userName")String userName, 
			@ServiceMethodParam(name = "pageable")Pageable pageable) {
        if (StringUtils.isBlank(roleId)) {
			return new PageImpl<PositionVo>(Lists.<PositionVo> newArrayList(), pageable, 0);
		}
		// Unlike findPageByRoleId, an empty set is still passed on as an empty id list, so a role
		// with no links still reaches the position query.
		Set<PositionVo> positionVosInRoleId = findByRoleId(roleId);
		if (positionVosInRoleId == null) {
			positionVosInRoleId = Sets.newHashSet();
		}
		List<String> positionIdArray = getPositionIdList(positionVosInRoleId);

		HashMap<String, Object> condition = Maps.newHashMap();
		condition.put("ids", positionIdArray);
		condition.put("name", name);
		condition.put("userName", userName);
		condition.put("flag", 0);
		condition.put("pageable", pageable);

		return positionService.findByConditions(condition, pageable);
	}

	/**
	 * Uses the codes key rather than ids, built from the position code of every mapping row. A
	 * position linked to several roles contributes its code once per row.
	 */
	@Override
	@NebulaServiceMethod(
		name = "RolePositionMappingService.findNotBindAnyRole",
		desc = "分页查询没有绑定任何角色的职位",
		returnPropertiesFilter = "organization,positionLevel,parent",
		scope = NebulaServiceMethod.ScopeType.READ
	)
	public Page<PositionVo> findNotBindAnyRole(
			@ServiceMethodParam(name = "name")String name,
			@ServiceMethodParam(name = "userName")String userName,
			@ServiceMethodParam(name = "pageable")Pageable pageable) {
        // A null result from findAll is replaced by an empty list so the code extraction below
        // always gets a list.
        List<RolePositionMappingEntity> all = this.rolePositionMappingRepository.findAll();
		if (all == null) {
			all = Lists.newLinkedList();
		}
		List<String> codes = getPositionCodeListFromMapping(all);

		HashMap<String, Object> condition = Maps.newHashMap();
		condition.put("codes", codes);
		condition.put("name", name);
		condition.put("userName", userName);
		condition.put("flag", 0);
		condition.put("pageable", pageable);

		return positionService.findByConditions(condition, pageable);
	}

	/**
	 * Moves the given positions from one role to another within one transaction. Unbinding first
	 * keeps the old links from failing the ONE_TO_MANY and ONE_TO_ONE position checks, and a
	 * failed bind rolls the unbind back.
	 */
	@Override
	@Transactional
	public void rebindPositionsById(String roleId, String rebinRoleId, String[] positionCodes) {
		Validate.notBlank(roleId, "角色主键不能为空");
		Validate.notBlank(rebinRoleId, "替换的角色主键不能为空");
		// Validate.notEmpty rejects both a null array and one of length zero.
		Validate.notEmpty(positionCodes, "职位列表不能为为空");
		this.unbindPositions(roleId, positionCodes);
		this.bindPositions(rebinRoleId, positionCodes);
	}

	/**
	 * Collects position ids in the set's iteration order, which is the order findByConditions
	 * receives them in.
	 */
	private List<String> getPositionIdList(Set<PositionVo> positionVos) {
		if (CollectionUtils.isEmpty(positionVos)) {
			return Lists.newLinkedList();
		}
		List<String> list = Lists.newLinkedList();
		for (PositionVo positionVo : positionVos) {
			list.add(positionVo.getId());
		}
		return list;
	}

	/**
	 * The array is sized to the set, and the counter fills each slot once per element, so no slot
	 * stays null.
	 */
	private String[] getPositionCodeArray(Set<PositionVo> positionVos) {
		if (CollectionUtils.isEmpty(positionVos)) {
			return new String[0];
		}
		String[] codeArray = new String[positionVos.size()];
		Integer count = 0;
		for (PositionVo positionVo : positionVos) {
			codeArray[count] = positionVo.getCode();
			count++;
		}
		return codeArray;
	}

	/**
	 * Reads only the position code of each row, keeping duplicates and row order.
	 */
	private List<String> getPositionCodeListFromMapping(List<RolePositionMappingEntity> rolePositionMappingEntities) {
		if (CollectionUtils.isEmpty(rolePositionMappingEntities)) {
			return Lists.newLinkedList();
		}
		List<String> list = Lists.newLinkedList();
		for (RolePositionMappingEntity rolePositionMappingEntity : rolePositionMappingEntities) {
			list.add(rolePositionMappingEntity.getPositionCode());
		}
		return list;
	}

}
