/*
 * Handles mappings between role codes and organizations within a tenant. Native deletes on
 * engine_role_org_mapping remove mappings either by tenant and role or by organization id. JPQL
 * count queries report whether mappings exist and how many, with 0 meaning none. Unlike the other
 * repositories here, it declares no custom fragment, only JPA and specification support.
 */
package com.torvevio.platform.user2.repository;

import com.torvevio.platform.user2.entity.RoleOrgMappingEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 角色与机构映射
 * 
 */
@Repository("RoleOrgMappingRepository")
public interface RoleOrgMappingRepository
		extends JpaRepository<RoleOrgMappingEntity, String>, JpaSpecificationExecutor<RoleOrgMappingEntity> {

	/**
	 * Deletes every mapping of the role in that tenant, across all of its organizations. Both
	 * conditions must match, so the same role code in another tenant is kept. The caller must
	 * provide a transaction.
	 */
	@Modifying
	@Query(value = "delete from engine_role_org_mapping where role_code = :roleCode AND tenant_code = :tenantCode ", nativeQuery = true)
	void deleteByTenantCodeAndRoleCode(@Param("tenantCode") String tenantCode, @Param("roleCode") String roleCode);

	/**
	 * Removes all role mappings of one organization at once; for example, an organization mapped
	 * to two roles loses both. The method returns nothing, so countByOrg is the way to learn
	 * beforehand how many rows will go.
	 */
	@Modifying
	@Query(value = "delete from engine_role_org_mapping where org_id = :orgId ", nativeQuery = true)
	void deleteByOrgId(@Param("orgId") String orgId);

	/**
	 * 查找指定机构下指定角色的数量(如果返回0表示未绑定；大于0表示已绑定)
	 * 
	 * @param roleCode
	 * @param orgId
	 * @return
	 */
	@Query("select count(*) from RoleOrgMappingEntity rom where rom.roleCode = :roleCode and rom.org.id = :orgId ")
	long countByOrgAndRoleCode(@Param("roleCode") String roleCode, @Param("orgId") String orgId);
	
	/**
	 * 统计当前租户下某个角色映射的关系个数
	 * @param tenantCode 租户编码
	 * @param roleCode 角色编码
	 * @return
	 */
	@Query("select count(*) from RoleOrgMappingEntity rom where rom.roleCode = :roleCode AND rom.tenantCode = :tenantCode ")
	long countByTenantCodeAndRoleCode(@Param("tenantCode") String tenantCode, @Param("roleCode") String roleCode);

	/**
	 * 统计指定机构下的角色映射数量
	 * @param orgId
	 * @return
	 */
	@Query("select count(*) from RoleOrgMappingEntity rom where rom.org.id = :orgId ")
	long countByOrg(@Param("orgId") String orgId);
	
	/**
	 * 查找指定机构下指定角色
	 * 
	 * @param orgId
	 * @param roleCode
	 * @return
	 */
	@Query("from RoleOrgMappingEntity rom where rom.roleCode = :roleCode and rom.org.id = :orgId ")
	RoleOrgMappingEntity findByOrgAndRoleCode(@Param("orgId") String orgId, @Param("roleCode") String roleCode);

	/**
	 * 查找当前机构下多个角色
	 * 
	 * @param orgId
	 * @param roleCodes
	 * @return
	 */
	@Query("select distinct rom from RoleOrgMappingEntity rom inner join rom.org r where r.id = :orgId and rom.roleCode in :roleCodes")
	Set<RoleOrgMappingEntity> findByOrgAndRoleCodes(@Param("orgId") String orgId, @Param("roleCodes") String[] roleCodes);

	/**
	 * 查找当前租户指定角色下所有映射信息
	 * 
	 * @param tenantCode
	 * @param roleCode
	 * @return
	 */
	@Query("from RoleOrgMappingEntity rom where rom.roleCode = :roleCode AND rom.tenantCode = :tenantCode order by rom.id ASC")
	Set<RoleOrgMappingEntity> findByTenantCodeAndRole(@Param("tenantCode") String tenantCode,
			@Param("roleCode") String roleCode);
	
	/**
	 * 根据机构标识查询角色与机构的映射信息
	 * @param id
	 * @return
	 */
	@Query("from RoleOrgMappingEntity rom inner join fetch rom.org r where r.id = :orgId ")
	Set<RoleOrgMappingEntity> findDetailsByOrgId(@Param("orgId")String id);

}
