/*
 * Queries competences for a tenant by view item flag, role codes, status, resource, method or
 * button code, plus two hooks for its cache. notifyCacheRefresh signals that a tenant's
 * competences changed so cached data is reloaded, while clearCache drops that tenant's cached
 * entries.
 */
package com.torvevio.platform.rbac2.sdk.service;

import com.torvevio.platform.rbac2.sdk.vo.CompetenceVo;

import java.util.Set;

public interface CompetenceVoService {

	public static final String ALL_COMPETENCE_NOTIFY = "_ALL_COMPETENCE_NOTIFY";
	/**
	 * 通知当前租户的所有权限发生改变，缓存要进行刷新操作
	 * 
	 * @param tenantCode
	 */
	void notifyCacheRefresh(String tenantCode);

	/**
	 * 清空所有对应租户的缓存数据
	 * 
	 * @param tenantCode
	 */
	public void clearCache(String tenantCode);

	/**
	 * Takes the same parameters as the ForTenant variant below; the two differ only in which
	 * cached tree they read.
	 */
	Set<CompetenceVo> findByViewItemAndRoleCodesAndStatus(Boolean viewItem, String tenantCode, String[] roleCodes,
										  Integer status);

	/**
	 * Like findByViewItemAndRoleCodesAndStatus, but reads the tenant-keyed competence tree.
	 */
	Set<CompetenceVo> findByViewItemAndRoleCodesAndStatusForTenant(Boolean viewItem, String tenantCode, String[] roleCodes,
										  Integer status);

	/**
	 * Returns root competences, those without a parent, that match the view item flag and status
	 * in the tenant.
	 */
	Set<CompetenceVo> findByViewItemAndStatusAndParentNull(Boolean viewItem, String tenantCode, Integer status);

	/**
	 * Like findByViewItemAndStatusAndParentNull, but reads the tenant-keyed competence tree.
	 */
	Set<CompetenceVo> findByViewItemAndStatusAndNullParent(Boolean viewItem, String tenantCode, Integer status);

	Set<CompetenceVo> findByResources(String[] resources, String tenantCode, String[] methods);
	
	/**
	 * There is no tenant or account parameter, so the implementation must resolve both from the
	 * current caller.
	 */
	Set<CompetenceVo> findByResourcesAndCurrentAccount(String[] resources);
	
	Set<CompetenceVo> findByResource(String resources ,Integer status);
	
	Set<CompetenceVo> findByResourceLike(String resources ,Integer status);
	
	/**
	 * Unlike the other resource lookups, this returns a single competence for a resource and
	 * method pair, not a set.
	 */
	CompetenceVo findByResourceAndMethods(String resources,String methods,Integer status);

	public Set<CompetenceVo> findByButtonCode(String buttonCode);

	/**根据租户码与角色码查询缓存的所有权限*/
	Set<CompetenceVo> findByRoleCodes(String tenantCode, String[] roleCodes);
	
	Set<CompetenceVo> findByRoleCodesAndParentNull(String tenantCode, String[] roleCodes);

	/**
	 * As with findByResourcesAndCurrentAccount, the account is not passed in.
	 */
	public Set<CompetenceVo> findByViewItemAndCurrentAccount(Boolean viewItem);

}
