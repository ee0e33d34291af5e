/*
 * Binds users, identified by account, to roles given by role code, either adding to a user's
 * existing roles or replacing all of them. Both methods resolve the user through UserService and
 * the codes through RoleService, and they require the resolved role count to match the code count.
 * They reject any pair that is already mapped and save one mapping per role, whose RoleEntity
 * carries only the role id and code.
 */
package com.torvevio.platform.rbac.server.starter.service.internal;

import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.service.RoleUserMappingService;
import com.torvevio.platform.rbac.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac.server.starter.entity.RoleUserMappingEntity;
import com.torvevio.platform.rbac.server.starter.repository.RoleUserMappingRepository;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Sets;

import java.util.Set;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description 用户与角色映射关系Service 实现类
 */
public class RoleUserMappingServiceImpl implements RoleUserMappingService {

	@Autowired
	private UserService userService;

	@Autowired
	private RoleService roleService;
	
	@Autowired
	private RoleUserMappingRepository roleUserMappingRepository;

	@Transactional
	@Override
	public void bindUserRoles(String account, String[] roleCodes) {
		Validate.notBlank(account, "绑定权限时，用户账号不能为空");

		UserVo user = userService.findByAccount(account);
		Validate.notNull(user, "用户不存在");
		// The user is looked up before the codes are checked, so an unknown account fails first
		// even when no codes are given.
		Validate.isTrue(roleCodes != null && roleCodes.length > 0, "在进行角色绑定时，请至少传入一个角色名信息");

		Set<RoleVo> roles = roleService.findByRoleCodes(Sets.newHashSet(roleCodes));
		Validate.notNull(roles, "未找到指定的多个角色（名）信息!!");
		// Codes are deduplicated by the HashSet but compared against the raw array length.
		// Repeated codes such as [A, A] give one role against a length of 2 and are rejected, and
		// a code that finds no role also makes the sizes differ.
		Validate.isTrue(!roles.isEmpty() && roles.size() == roleCodes.length, "未找到指定的多个角色（名）信息!!");
		for (RoleVo role : roles) {
			// Any role already mapped to this user makes the call throw, after earlier roles in
			// the loop may already have been saved.
			long count = this.roleUserMappingRepository.countByRoleCodeAndUserAccount(role.getRoleCode(), user.getAccount());
			Validate.isTrue(count == 0, "角色编码[%s]与用户[%s]重复绑定请检查", role.getRoleCode(), user.getAccount());

			RoleUserMappingEntity entity = new RoleUserMappingEntity();
			RoleEntity currentRole = new RoleEntity();
			currentRole.setId(role.getId());
			currentRole.setRoleCode(role.getRoleCode());
			entity.setRole(currentRole);
			entity.setUserAccount(user.getAccount());
			
			this.roleUserMappingRepository.save(entity);
		}

	}

	@Transactional
	@Override
	public void reBindUserRoles(String account, String[] roleCodes) {
		Validate.notBlank(account, "绑定权限时，用户账号不能为空");

		UserVo user = userService.findByAccount(account);
		
		Validate.notNull(user, "用户不存在");
		// Validate.notEmpty throws for a null or empty array, so a rebind always passes at least
		// one role code to bind.
		Validate.notEmpty(roleCodes, "绑定或者解绑必须保证用户拥有至少一个直接绑定的角色!!");

		Set<RoleVo> roles = roleService.findByRoleCodes(Sets.newHashSet(roleCodes));
		Validate.notNull(roles, "未找到指定的多个角色（名）信息!!");
		Validate.isTrue(!roles.isEmpty() && roles.size() == roleCodes.length, "未找到指定的多个角色（名）信息!!");

		//删除用户原先的角色绑定关系
		this.roleUserMappingRepository.deleteByUserAccount(user.getAccount());
		// The user's old bindings are deleted before this loop, so the duplicate check runs after
		// that delete; new rows store the account of the resolved user.
		for (RoleVo role : roles) {
			long count = this.roleUserMappingRepository.countByRoleCodeAndUserAccount(role.getRoleCode(), user.getAccount());
			Validate.isTrue(count == 0, "角色编码[%s]与用户[%s]重复绑定请检查", role.getRoleCode(), user.getAccount());

			RoleUserMappingEntity entity = new RoleUserMappingEntity();
			RoleEntity currentRole = new RoleEntity();
			currentRole.setId(role.getId());
			currentRole.setRoleCode(role.getRoleCode());
			entity.setRole(currentRole);
			entity.setUserAccount(user.getAccount());
			
			this.roleUserMappingRepository.save(entity);
		}

	}

}
