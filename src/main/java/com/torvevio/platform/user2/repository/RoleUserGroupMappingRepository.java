/*
 * Counts role-to-user-group links with native SQL on engine_role_group_mapping: for one role and
 * group pair in a tenant, for all groups bound to a role in a tenant, or for all roles bound to a
 * group; a result of 0 means no link.
 */
package com.torvevio.platform.user2.repository;

import com.torvevio.platform.user2.entity.RoleUserGroupMappingEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Keyed by String id with Specification support; countByGroupId alone has no tenant condition, so
 * it counts a group's links in every tenant.
 */
@Repository
public interface RoleUserGroupMappingRepository extends JpaRepository<RoleUserGroupMappingEntity, String>, JpaSpecificationExecutor<RoleUserGroupMappingEntity> {

	/**
	 * 根据groupId、roleCode查询关联数量
	 * @param tenantCode
	 * @param groupId
	 * @param roleCode
	 * @return
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_role_group_mapping WHERE group_id = :groupId AND role_code = :roleCode "
			+ "AND tenant_code = :tenantCode", nativeQuery = true)
	public long countByGroupAndRoleCode(@Param("tenantCode") String tenantCode, @Param("groupId") String groupId,
			@Param("roleCode") String roleCode);

	/**
	 * 根据角色查询绑定用户组关系数量
	 * 
	 * @param tenantCode
	 * @param roleCode
	 * @return
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_role_group_mapping WHERE role_code = :roleCode AND tenant_code = :tenantCode ", nativeQuery = true)
	public long countByRoleCode(@Param("tenantCode") String tenantCode, @Param("roleCode") String roleCode);
	
	
	/**
	 * 根据用户组id查询绑定的角色数量
	 * @param groupId
	 * @return
	 */
	@Query(value="SELECT COUNT(*) FROM engine_role_group_mapping WHERE group_id = :groupId ", nativeQuery=true)
	public long countByGroupId(@Param("groupId") String groupId);
	
}
