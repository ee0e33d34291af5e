/*
 * Manages roles for the RBAC role service. It creates roles, edits their comment, disables and
 * enables them, binds them to users, and reads them by user, permission, status or id, or returns
 * all of them. Each write runs under @Transactional through roleRepository, and
 * kuiperToolkitService copies each result between RoleEntity and RoleVo using a whitelist of
 * collection types. Role names listed in author.roles.deleteDeny are protected: update and disable
 * reject them with AccessDeniedException. The read methods return null, not an empty list, when
 * the key is blank or nothing is found.
 */
package com.torvevio.platform.formengine.starter.service.security;

import com.torvevio.platform.formengine.entity.OrganizationEntity;
import com.torvevio.platform.formengine.entity.RoleEntity;
import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.entity.UserGroupEntity;
import com.torvevio.platform.formengine.starter.repository.OrganizationRepository;
import com.torvevio.platform.formengine.starter.repository.RoleRepository;
import com.torvevio.platform.formengine.starter.repository.UserGroupRepository;
import com.torvevio.platform.formengine.starter.repository.UserRepository;
import com.torvevio.platform.formengine.starter.service.KuiperToolkitService;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.vo.RoleVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.internal.impldep.com.google.common.collect.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.AccessDeniedException;

public class RoleServiceImpl implements RoleService {
	@Autowired
	private RoleRepository roleRepository;
	@Autowired
	private UserGroupRepository userGroupRepository;
	@Autowired
	private OrganizationRepository organizationRepository;
	/**
	 * Used only by bindRoles and reBindRoles, to check that the user exists before any binding is
	 * written.
	 */
	@Autowired
	private UserRepository userService;
	@Autowired
	private KuiperToolkitService kuiperToolkitService;

	@Value("${author.ignoreMethodCheckRoles}")
	private String[] ignoreMethodCheckRoles;
	/**
	 * Holds the protected role names that update and disable refuse to touch. Matching is exact
	 * and case-sensitive via StringUtils.equals, and a property value of "ADMIN,ROOT" binds as two
	 * names.
	 */
	@Value("${author.roles.deleteDeny}")
	private String[] deleteDenys;

	@Override
	@Transactional
	public RoleVo create(RoleVo role) {
		// Validation also changes role: it uppercases the name, stamps the create date, fills a
		// default comment and sets status 1, so these values reach the entity copy below.
		this.validateRoleBeforeAdd(role);

		// 添加成功后，需要将添加成功后的数据回传回来
		RoleEntity roleEntity = kuiperToolkitService.copyObjectByWhiteList(role, RoleEntity.class, HashSet.class,
				ArrayList.class);
		// saveAndFlush writes the row now, so the generated id is available on roleEntity, and any
		// constraint failure is raised inside this call.
		roleRepository.saveAndFlush(roleEntity);
		// Only the id is copied back; the returned object is the caller's own VO, carrying the
		// values that validation set.
		role.setId(roleEntity.getId());
		return role;
	}

	@Override
	@Transactional
	public RoleVo update(RoleVo role) {
		Validate.notNull(role, "role mssage not null");
		String roleId = role.getId();
		String updateComment = role.getComment();
		Validate.notEmpty(roleId, "role id not empty!");
		// Only the comment is applied by this method, so it must be non-empty; other fields on
		// role are ignored.
		Validate.notEmpty(updateComment, "role comment not empty!");
		RoleEntity currentRole = roleRepository.findOne(roleId);
		Validate.notNull(currentRole, "role not found");

		// 判断是否为系统之默认的属性，如果是的话，不允许进行修改，直接抛出异常
		String currentName = currentRole.getRoleName();
		for (String deleteDeny : deleteDenys) {
			if (StringUtils.equals(currentName, deleteDeny)) {
				throw new AccessDeniedException("这个角色为系统特定默认角色，不允许修改！");
			}
		}

		currentRole.setComment(updateComment);
		roleRepository.save(currentRole);
		// Returns the input object, not a fresh read of the stored role.
		return role;
	}

	@Override
	@Transactional
	public RoleVo disable(String roleId) {
		Validate.notEmpty(roleId, "role id not be found!");
		RoleEntity currentRole = roleRepository.findOne(roleId);
		Validate.notNull(currentRole, "未找到指定的角色信息，请检查!!");
		// 判断是否为系统之默认的属性，如果是的话，不允许进行修改，直接抛出异常
		for (String deleteDeny : deleteDenys) {
			if (StringUtils.equals(currentRole.getRoleName(), deleteDeny)) {
				throw new AccessDeniedException("the role not allow be disable！");
			}
		}
		// Status 0 marks the role unusable: findAllByUserId keeps only roles with tstatus == 1,
		// and findByStatus(0) lists it.
		currentRole.setTstatus(0);
		roleRepository.save(currentRole);
		RoleVo roleVo = kuiperToolkitService.copyObjectByWhiteList(currentRole, RoleVo.class, HashSet.class,
				ArrayList.class);
		return roleVo;
	}

	@Override
	@Transactional
	public RoleVo enable(String roleId) {
		Validate.notEmpty(roleId, "role id not be found!");
		RoleEntity currentRole = roleRepository.findOne(roleId);
	    Validate.notNull(currentRole, "未找到指定的角色信息，请检查!!");
		// Status 1 is the value create assigns; enabling a role that is already enabled simply
		// saves it again.
		currentRole.setTstatus(1);
		roleRepository.save(currentRole);
		RoleVo roleVo = kuiperToolkitService.copyObjectByWhiteList(currentRole, RoleVo.class, HashSet.class,
				ArrayList.class);
		return roleVo;
	}
	
	/**
	 * 进行角色信息的数据效验，在添加的时候
	 * 
	 * @param role 需要效验的权限详细信息
	 */
	private void validateRoleBeforeAdd(RoleVo role) {
		Validate.notNull(role, "role input object not be null!");
		Validate.notBlank(role.getRoleName(), "role name not be null!");
		// Names are stored uppercase, so "admin" and "Admin" both become "ADMIN", and the
		// uniqueness check below compares that form. bindRoles and reBindRoles look names up
		// exactly as the caller passes them.
		role.setRoleName(role.getRoleName().toUpperCase());
		RoleEntity oldRole = roleRepository.findByRoleName(role.getRoleName());
		Validate.isTrue(oldRole == null, "当前设定的角色名称（role name）已经被使用，请更换!");
		// The code is checked separately from the name, so a clash on either one rejects the new
		// role.
		oldRole = roleRepository.findByRoleCode(role.getRoleCode());
		Validate.isTrue(oldRole == null, "当前设定的角色编号（role code）已经被使用，请更换!");
		Date currentTime = new Date();
		role.setCreateDate(currentTime);
		if (StringUtils.isBlank(role.getComment())) {
			role.setComment("[未填写]");
		}
		role.setTstatus(1);
	}

	/**
	 * 为指定的用户绑定某个角色权限信息
	 */
	@Override
	@Transactional
	public void bindRoles(String userId, String[] roleNames) {
		// 首先校验所有输入信息，必须要有改用户的id，并且该用户信息存在于系统中
		Validate.notBlank(userId, "绑定权限时，用户id不能为空");
		// 其次判断用户是否存在
		UserEntity user = userService.findDetailsById(userId);
		Validate.notNull(user, "用户不存在");

		// 第三，需要对roleName进行验证，这代表该用户要获取的角色列表，但是不能为空
		Validate.isTrue(roleNames != null && roleNames.length > 0, "在进行角色绑定时，请至少传入一个角色名信息");

		// 传入的角色名可能重复，这里进行去重
		Set<String> roleNameSet = new HashSet<>();
		roleNameSet.addAll(Arrays.asList(roleNames));
		// 开始遍历roleNameSet, 一旦出现roleName的系统未定义，抛出异常
		for (String roleName : roleNameSet) {
			RoleEntity currentRole = roleRepository.findByRoleName(roleName);
			// 如果当前角色为空，则抛异常
			Validate.notNull(currentRole, "未找到指定的角色!!");
			// The flush inside the try makes a database error for this insert, such as a repeated
			// binding, surface here as IllegalArgumentException. Because the exception is
			// unchecked, the transaction rolls back the roles already bound in this call.
			try {
				roleRepository.bindUser(userId, currentRole.getId());
				roleRepository.flush();
			} catch (Exception e) {
				throw new IllegalArgumentException("错误的绑定信息，请检测是否重复绑定，或者角色信息未传入!");
			}
		}
	}

	@Override
	@Transactional
	public void reBindRoles(String userId, String[] roleNames) {
		// 首先校验所有输入信息，必须要有改用户的id，并且该用户信息存在于系统中
		Validate.notBlank(userId, "绑定权限时，用户id不能为空");
		// 其次判断用户是否存在
		UserEntity user = userService.findDetailsById(userId);
		Validate.notNull(user, "用户不存在");

		// 第三，需要对roleName进行验证，这代表该用户要获取的角色列表，但是不能为空
		Validate.isTrue(roleNames != null && roleNames.length > 0, "在进行角色绑定时，请至少传入一个角色名信息");

		// 传入的角色名可能重复，这里进行去重
		Set<String> roleNameSet = new HashSet<>();
		roleNameSet.addAll(Arrays.asList(roleNames));

		// 然后需要删除指定用户的角色信息并进行重新绑定
		roleRepository.deleteRoleByUserId(userId);

		// 开始遍历roleNameSet, 一旦出现roleName的系统未定义，抛出异常
		for (String roleName : roleNameSet) {
			RoleEntity currentRole = roleRepository.findByRoleName(roleName);
			// 如果当前角色为空，则抛异常
			Validate.notNull(currentRole, "未找到指定的角色!!");
			try {
				// There is no flush here, so a database error from this insert may appear only at
				// commit, outside this catch.
				roleRepository.bindUser(userId, currentRole.getId());
			} catch (Exception e) {
				throw new IllegalArgumentException("错误的绑定信息，请检测是否重复绑定，或者角色信息未传入!");
			}
		}
	}

	/**
	 * 查找指定用户拥有的角色列表，包括这个用户直接拥有的、用户所拥有的用户组、用户所属的单位（这两个对象必须是可用状态）
	 * 
	 * @param userId 用户唯一标识
	 *
	 * @return 返回某个用户的所有绑定角色信息
	 */
	@Override
	public List<RoleVo> findAllByUserId(String userId) {
		// A blank id yields null rather than an empty list.
		if (StringUtils.isBlank(userId)) {
			return null;
		}

		// resultRoles变量保存了这个用户所有可以使用的角色信息
		Set<RoleEntity> resultRoles = new HashSet<>();

		// 第一步，查看是否存在直接绑定当前用户的角色信息
		List<RoleEntity> roles = roleRepository.findByUserId(userId);
		if (roles != null && !roles.isEmpty()) {
			resultRoles.addAll(roles);
		}

		// 第二步，查看这个用户的所属用户组中是否存在角色，而且用户组是可用状态
		Set<UserGroupEntity> groups = userGroupRepository.findByUserId(userId);
		if (groups != null && !groups.isEmpty()) {
			// A group whose status is not 1 contributes no roles, even when the user belongs to
			// it; the same rule applies to organizations below.
			groups.stream().filter(item -> item.getRoles() != null && item.getTstatus() == 1)
					.forEach(item -> resultRoles.addAll(item.getRoles()));
		}

		// 第三步，查看这个用户的所属单位中，是否存在这个角色，并且用户所拥有的单位也应该是可用的
		Set<OrganizationEntity> orgs = organizationRepository.findByUserId(userId);
		if (orgs != null && !orgs.isEmpty()) {
			orgs.stream().filter(item -> item.getRoles() != null && item.getTstatus() == 1)
					.forEach(item -> resultRoles.addAll(item.getRoles()));
		}

		// Null means that no role was reached at all. If roles were found but every one is
		// disabled, the filter below leaves an empty list, and an empty list is returned instead.
		if (resultRoles.isEmpty()) {
			return null;
		}
		// 过滤出可用的角色列表
		List<RoleEntity> roleEntitys = resultRoles.stream().filter(item -> item.getTstatus() == 1)
				.collect(Collectors.toList());

		@SuppressWarnings("unchecked")
		Collection<RoleVo> roleVos = kuiperToolkitService.copyCollectionByWhiteList(roleEntitys, RoleEntity.class,
				RoleVo.class, LinkedHashSet.class, ArrayList.class);
		// The order follows HashSet iteration, so callers must not rely on it.
		return Lists.newArrayList(roleVos);
	}

	/**
	 * 根据权限ID查找所对应的角色列表
	 * 
	 * @param competenceId 权限唯一标识
	 * 
	 * @return 返回绑定了该权限的角色信息
	 */
	public List<RoleVo> findByCompetenceId(String competenceId) {
		// A blank id returns null, and so does a permission that is bound to no role.
		if (StringUtils.isBlank(competenceId)) {
			return null;
		}
		List<RoleEntity> roles = roleRepository.findByCompetenceId(competenceId);
		if (roles != null && !roles.isEmpty()) {
			Collection<RoleVo> roleVos = kuiperToolkitService.copyCollectionByWhiteList(roles, RoleEntity.class,
					RoleVo.class, LinkedHashSet.class, ArrayList.class);
			return Lists.newArrayList(roleVos);
		}
		return null;
	}

	/**
	 * 查找当前使用状态的所有角色信息
	 * @param useStatus  使用状态：1 可用 ； 0 不可用
	 * @return 返回角色列表
	 */
	@Override
	public List<RoleVo> findByStatus(Integer useStatus) {
		// A null status returns null; no range check is made, so any integer is passed to the
		// query.
		if (useStatus == null) {
			return null;
		}
		List<RoleEntity> rolesList = roleRepository.findByTstatus(useStatus);
		if (rolesList != null && rolesList.size() != 0) {
			Collection<RoleVo> roleVos = kuiperToolkitService.copyCollectionByWhiteList(rolesList, 
					RoleEntity.class, RoleVo.class, LinkedHashSet.class, ArrayList.class);
			return Lists.newArrayList(roleVos);
		}
		return null;
	}

	@Override
	public RoleVo findById(String roleId) {
		// Validate.notNull throws NullPointerException for a null id, while an empty string passes
		// through to findOne.
		Validate.notNull(roleId, "role Id must not null!");
		RoleEntity currentRole = roleRepository.findOne(roleId);
		if (currentRole == null) {
			return null;
		}
		RoleVo roleVo = kuiperToolkitService.copyObjectByWhiteList(currentRole, RoleVo.class, HashSet.class,
				ArrayList.class);
		return roleVo;
	}

	/**
	 * 查询所有角色
	 * @return 查询所有角色 返回List<RoleVo>
	 */
	@Override
	public List<RoleVo> findAll() {
		// An empty table yields null rather than an empty list.
		List<RoleEntity> rolesList = roleRepository.findAll();
		if (rolesList != null && !rolesList.isEmpty()) {
			Collection<RoleVo> roleVos = kuiperToolkitService.copyCollectionByWhiteList(rolesList, 
					RoleEntity.class, RoleVo.class, LinkedHashSet.class, ArrayList.class);
			return Lists.newArrayList(roleVos);
		}
		return null;
	}
}
