/*
 * Manages role-to-user links stored in engine_role_user_mapping. Native deletes clear a user's
 * links in every tenant, or a tenant's links for a batch of role codes. Native counts check one
 * user–role pair, a role's user total or a user's link total. One JPQL query loads a role's links
 * together with their users. The deletes run as bulk statements, so they skip entity callbacks and
 * leave already loaded mappings in the persistence context.
 */
package com.torvevio.platform.user2.repository;

import com.torvevio.platform.user2.entity.RoleUserMappingEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Counts return long, so 0 means no binding; deleteByUserid and countByUserId are the only methods
 * here without a tenant condition.
 */
@Repository
public interface RoleUserMappingRepository extends JpaRepository<RoleUserMappingEntity, String>, JpaSpecificationExecutor<RoleUserMappingEntity> {

	/**
	 * 根据userId删除数据
	 * 
	 * @param userId
	 */
	@Modifying
	@Query(value = "delete from engine_role_user_mapping where user_id = :userId ", nativeQuery = true)
	void deleteByUserid(@Param("userId") String userId);

	/**
	 * 根据租户编码和一组角色编码删除关联关系
	 * 
	 * @param tenantCode
	 * @param roleCodes
	 */
	@Modifying
	@Query(value = "delete from engine_role_user_mapping where tenant_code = :tenantCode and role_code in :roleCodes ", nativeQuery = true)
	void deleteByTenantCodeAndRoleCodes(@Param("tenantCode") String tenantCode,
			@Param("roleCodes") String[] roleCodes);

	/**
	 * 角色编码和用户Id查询关联关系数量
	 * 
	 * @param tenantCode
	 * @param userId
	 * @param roleCode
	 * @return
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_role_user_mapping WHERE user_id = :userId AND role_code = :roleCode"
			+ " AND tenant_code = :tenantCode", nativeQuery = true)
	public long countByUserAndRoleCode(@Param("tenantCode") String tenantCode, @Param("userId") String userId,
			@Param("roleCode") String roleCode);
	
	/**
	 * 根据角色编码查询绑定用户关系数量
	 * 
	 * @param tenantCode
	 * @param roleCode
	 * @return
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_role_user_mapping WHERE role_code = :roleCode AND tenant_code = :tenantCode ", nativeQuery = true)
	public long countByRoleCode(@Param("tenantCode") String tenantCode, @Param("roleCode") String roleCode);
	
	/**
	 * 根据用户Id查询绑定关系数量
	 * @param userId
	 * @return
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_role_user_mapping WHERE user_id = :userId ", nativeQuery = true)
	public long countByUserId(@Param("userId") String userId);
	
	/**
	 * The left join fetch loads each mapping's user in the same select, so reading it later issues
	 * no extra query; a mapping without a user is still returned, with that association null.
	 */
	@Query("FROM RoleUserMappingEntity r left join fetch r.user WHERE r.roleCode = :roleCode AND r.tenantCode = :tenantCode ")
	public Set<RoleUserMappingEntity> findByRoleCode(@Param("tenantCode") String tenantCode, @Param("roleCode") String roleCode);
}
