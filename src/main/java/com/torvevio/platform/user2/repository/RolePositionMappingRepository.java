/*
 * Persists and queries links between roles (tenant code plus role code) and positions. Deletes are
 * native SQL on the engine_role_position_mapping table, so they change rows without touching
 * entities held in the persistence context. Counts and lookups use JPQL through the mapping's
 * position association, letting callers test whether a role is bound to a position, how many
 * positions a role has, or whether a position is still referenced. Methods declared in
 * RolePositionMappingRepositoryCustom are exposed through this same interface.
 */
package com.torvevio.platform.user2.repository;

import com.torvevio.platform.user2.entity.RolePositionMappingEntity;
import com.torvevio.platform.user2.repository.internal.RolePositionMappingRepositoryCustom;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("RolePositionMappingRepository")
public interface RolePositionMappingRepository extends JpaRepository<RolePositionMappingEntity, String>, JpaSpecificationExecutor<RolePositionMappingEntity>, RolePositionMappingRepositoryCustom {

	@Modifying
	@Query(value="DELETE FROM engine_role_position_mapping WHERE position_id = :positionId", nativeQuery = true)
	public void deleteByPosition(@Param("positionId") String positionId);
	
	/**
	 * 根据角色之删除之关联岗位关系
	 * @param tenantCode
	 * @param roleCode
	 */
	@Modifying
	@Query(value = "DELETE FROM engine_role_position_mapping WHERE tenant_code = :tenantCode and role_code = :roleCode", nativeQuery = true)
	void deleteByRoleCode(@Param("tenantCode") String tenantCode, @Param("roleCode") String roleCode);

	/**
	 * Matches only position id and role code, so a role with this code in any tenant loses its
	 * link to the position.
	 */
	@Modifying
	@Query(value="DELETE FROM engine_role_position_mapping WHERE position_id = :positionId and role_code = :roleCode", nativeQuery = true)
	public void deleteByPositionAndRoleCode(@Param("positionId") String positionId, @Param("roleCode") String roleCode);
	
	
	/**
	 * 根据岗位Id查询关联的数量
	 * @param positionId
	 * @return
	 */
	@Query("SELECT COUNT(*) FROM RolePositionMappingEntity rpm WHERE rpm.position.id = :positionId ")
	public long countByPositionId(@Param("positionId") String positionId);
	
	/**
	 * 根据角色编码查询绑定岗位关系数量
	 * @param tenantCode
	 * @param roleCode
	 * @return
	 */
	@Query("SELECT COUNT(*) FROM RolePositionMappingEntity rpm WHERE rpm.tenantCode = :tenantCode AND rpm.roleCode = :roleCode ")
	public long countByRoleCode(@Param("tenantCode") String tenantCode, @Param("roleCode") String roleCode);

	/**
	 * 根据角色编码和岗位Id查询关联数量
	 * @param tenantCode
	 * @param roleCode
	 * @param positionId
	 * @return
	 */
	@Query("SELECT COUNT(*) FROM RolePositionMappingEntity rpm WHERE rpm.tenantCode = :tenantCode AND rpm.roleCode = :roleCode AND rpm.position.id = :positionId ")
	public long countByPositionAndRoleCode(@Param("tenantCode") String tenantCode, @Param("roleCode") String roleCode,
			@Param("positionId") String positionId);
	
	/**
	 * Single-result query: Spring Data returns null when no link matches and throws
	 * IncorrectResultSizeDataAccessException when more than one row matches the tenant, role and
	 * position.
	 */
	@Query("from RolePositionMappingEntity rpm where rpm.tenantCode = :tenantCode and rpm.roleCode = :roleCode and rpm.position.id = :positionId ")
	public RolePositionMappingEntity findByPositionAndRoleCode(@Param("tenantCode") String tenantCode, @Param("roleCode") String roleCode,
			@Param("positionId") String positionId);

	/**
	 * 根据角色编码查询绑定的岗位关系列表
	 * @param tenantCode
	 * @param roleCode
	 * @return
	 */
	@Query("from RolePositionMappingEntity rpm where rpm.tenantCode = :tenantCode and rpm.roleCode = :roleCode ")
	public Set<RolePositionMappingEntity> findByTenantCodeAndRoleCode(@Param("tenantCode") String tenantCode,
			@Param("roleCode") String roleCode);

	/**
	 * Every tenant's links for the position, the same rows deleteByPosition deletes.
	 */
	@Query("from RolePositionMappingEntity rpm where rpm.position.id = :positionId ")
	public List<RolePositionMappingEntity> findByPosition(@Param("positionId") String positionId);

	/**
	 * Spring Data derives this query from the method name, filtering on the tenantCode property
	 * alone.
	 */
	public List<RolePositionMappingEntity> findByTenantCode(@Param("tenantCode") String tenantCode);
}
