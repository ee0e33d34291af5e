package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.user.common.vo.OrganizationVo;

import java.util.List;

/**
 * 角色 组织结构关联服务接口
 *
 */
public interface RoleOrgMappingService {
	/**
	 * 为角色绑定组织结构
	 * 
	 * @param roleId
	 *            角色id
	 * @param orgIds
	 *            组织结构id
	 */
	void bindOrgs(String roleId, String[] orgIds);

	/**
	 * 为角色重绑组织结构
	 * 
	 * @param roleId
	 *            角色id
	 * @param orgIds
	 *            组织结构id
	 */
	void rebindOrgs(String roleId, String[] orgIds);

	/**
	 * 为角色解绑组织结构
	 * 
	 * @param roleId
	 *            角色id
	 * @param orgIds
	 *            组织结构id
	 */
	void unbindOrgs(String roleId, String[] orgIds);
	
	/**
	 * 为组织结构绑定角色
	 * 
	 * @param orgId
	 *            组织结构id
	 * @param roleIds
	 *            角色id
	 */
	void bindOrgRoles(String orgId, String[] roleIds);

	/**
	 * 为组织结构解绑角色
	 * 
	 * @param orgId
	 *            组织结构id
	 * @param roleIds
	 *            角色id
	 */
	void unbindOrgRoles(String orgId, String[] roleIds);

	/**
	 * 为组织结构重绑角色
	 * 
	 * @param orgId
	 *            组织结构id
	 * @param roleIds
	 *            角色id
	 */
	void rebindOrgRoles(String orgId, String[] roleIds);

	/**
	 * 根据角色ID搜索对应的所有组织
	 * @param roleId
	 * @return
	 */
	public List<OrganizationVo> findByRoleId(String roleId);
}
