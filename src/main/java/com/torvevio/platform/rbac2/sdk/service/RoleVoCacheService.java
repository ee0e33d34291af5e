/*
 * Cached role lookups per tenant: by role code, by a set of codes, by user account, or as a role
 * tree, plus the base role code. The notify and clear overloads act on a whole tenant or on one
 * role within it. Notify asks for a reload, while clear drops the cached data.
 */
package com.torvevio.platform.rbac2.sdk.service;

import com.torvevio.platform.rbac2.sdk.vo.RoleVo;

import java.util.Set;

public interface RoleVoCacheService {

	public static final String TENANT_ROLE_NOTIFY = "_TENANT_ROLE_NOTIFY";
	
	public static final String TENANT_ROLE_IDENTITY_NOTIFY = "_TENANT_ROLE_IDENTITY_NOTIFY";
	
	/**
	 * 通知当前租户的所有角色发生改变，缓存要进行刷新操作
	 * @param tenantCode
	 */
	public void notifyCacheRefresh(String tenantCode);

	/**
	 * 通知当前租户的某个角色发生改变，缓存要进行刷新操作
	 * @param tenantCode
	 * @param roleCode
	 */
	public void notifyCacheRefresh(String tenantCode, String roleCode);

	/**
	 * 清空所有对应租户的缓存数据
	 * @param tenantCode
	 */
	public void clearCache(String tenantCode);

	/**
	 * 清空所有对应租户的某个角色缓存信息
	 * @param tenantCode
	 * @param roleCode
	 */
	public void clearCache(String tenantCode,String roleCode);
	
	/**
	 * The only lookup here that takes no tenant code.
	 */
	public String findBaseRoleCode();
	
	public RoleVo findByTenantCodeAndRoleCode(String tenantCode,String roleCode);
	
	public Set<RoleVo> findByTenantCodeAndRoleCodes(String tenantCode,Set<String> roleCodes);
	
	/**
	 * The second parameter holds the user account.
	 */
	public Set<RoleVo> findByTenantCodeAndUserAccount(String tenantCode,String identification);
	
	public Set<RoleVo> findRoleTree(String tenantCode);
	
	/**
	 * Overload that adds a role code to the tenant-wide tree lookup.
	 */
	public Set<RoleVo> findRoleTree(String tenantCode,String roleCode);
	
}
