package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.user.common.vo.UserGroupVo;

import java.util.List;

/**
 * 角色和用户分组关联服务接口
 *
 */
public interface RoleUserGroupMappingService {
	/**
	 * 为角色绑定用户分组
	 * 
	 * @param roleId
	 *            角色id
	 * @param userGroupIds
	 *            用户分组id
	 */
	void bindUserGroups(String roleId, String[] userGroupIds);

	/**
	 * 为角色解绑用户分组
	 * 
	 * @param roleId
	 *            角色id
	 * @param userGroupIds
	 *            用户分组id
	 */
	void unbindUserGroups(String roleId, String[] userGroupIds);

	/**
	 * 为角色重绑用户分组
	 * 
	 * @param roleId
	 *            角色id
	 * @param userGroupIds
	 *            用户分组
	 */
	void reBindUserGroup(String roleId, String[] userGroupIds);

	/**
	 * 为用户分组绑定角色
	 * 
	 * @param userGroupId
	 *            用户分组id
	 * @param roleIds
	 *            角色id
	 */
	void bindUserGroupRoles(String userGroupId, String[] roleIds);

	/**
	 * 为用户分组解绑角色
	 * 
	 * @param userGroupId
	 *            用户分组id
	 * @param roleIds
	 *            角色id
	 */
	void unbindUserGroupRoles(String userGroupId, String[] roleIds);

	/**
	 * 为用户分组重绑角色
	 * 
	 * @param userGroupId
	 *            用户分组id
	 * @param roleIds
	 *            角色id
	 */
	void reBindUserGroupRoles(String userGroupId, String[] roleIds);

	/**
	 * 根据角色编码查找绑定的用户分组
	 *
	 * @param roleCode
	 * @return
	 */
    List<UserGroupVo> findByRoleCode(String roleCode);
}
