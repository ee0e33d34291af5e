package com.torvevio.platform.rbac.server.service;

/**
 * 角色和用户关联服务接口
 *
 */
public interface RoleUserMappingService {
	/**
	 * 为用户绑定角色
	 * 
	 * @param userId
	 *            用户id
	 * @param roleIds
	 *            角色id
	 */
	void bindUserRoles(String userId, String[] roleIds);

	/**
	 * 为用户重新绑定角色
	 * 
	 * @param userId
	 *            用户id
	 * @param roleIds
	 *            角色id
	 */
	void reBindUserRoles(String userId, String[] roleIds);
}
