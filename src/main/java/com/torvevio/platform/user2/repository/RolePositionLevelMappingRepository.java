/*
 * Persists and queries links between roles, identified by tenant code plus role code, and position
 * levels, reached through the mapping's positionLevel association. Count queries tell callers
 * whether one role–level link exists and how many levels a role holds, with 0 meaning none. List
 * queries return a role's links within a tenant or every link of one level. A bulk delete removes
 * all links of a level.
 */
package com.torvevio.platform.user2.repository;

import com.torvevio.platform.user2.entity.RolePositionLevelMappingEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Keyed by a String id, with CRUD and Specification filtering inherited from Spring Data; the two
 * countByPositionLevelAndRoleCode overloads differ by arity, the three-argument one adding the
 * tenant filter.
 */
@Repository("RolePositionLevelMappingRepository")
public interface RolePositionLevelMappingRepository extends JpaRepository<RolePositionLevelMappingEntity, String>, JpaSpecificationExecutor<RolePositionLevelMappingEntity>{

	/**
	 * Runs as one bulk JPQL statement over every tenant, so entity callbacks and cascades are
	 * skipped, and without clearAutomatically any mapping already loaded stays in the persistence
	 * context; Spring Data requires an active transaction to execute it.
	 */
	@Modifying
	@Query("DELETE FROM RolePositionLevelMappingEntity mapping WHERE mapping.positionLevel.id = :positionLevelId")
	public void deleteByPositionLevel(@Param("positionLevelId") String positionLevelId);

	/**
	 * 根据租户编码、角色编码和职级Id查询关联数量
	 * @param tenantCode
	 * @param roleCode
	 * @param positionLevelId
	 * @return
	 */
	@Query("SELECT COUNT(*) FROM RolePositionLevelMappingEntity rplm WHERE rplm.tenantCode = :tenantCode "
			+ " AND rplm.roleCode = :roleCode "
			+ " AND rplm.positionLevel.id = :positionLevelId")
	public long countByPositionLevelAndRoleCode(@Param("tenantCode")String tenantCode, @Param("roleCode")String roleCode,
			@Param("positionLevelId")String positionLevelId);
	
	/**
	 * 根据租户编码和角色编码查询绑定职级关系数量
	 * @param tenantCode
	 * @param roleCode
	 * @return
	 */
	@Query("SELECT COUNT(*) FROM RolePositionLevelMappingEntity rplm WHERE rplm.tenantCode = :tenantCode AND rplm.roleCode = :roleCode")
	public long countByRoleCode(@Param("tenantCode")String tenantCode, @Param("roleCode")String roleCode);

	/**
	 * 根据角色编码和职级Id查询关联数量（不区分租户）
	 * @param roleCode
	 * @param positionLevelId
	 * @return
	 */
	@Query("SELECT COUNT(*) FROM RolePositionLevelMappingEntity rplm WHERE  rplm.roleCode = :roleCode "
			+ " and rplm.positionLevel.id = :positionLevelId")
	public long countByPositionLevelAndRoleCode(@Param("roleCode") String roleCode,
			@Param("positionLevelId") String positionLevelId);
	
	/**
	 * 根据租户编码和角色编码查询绑定职级关系
	 * @param tenantCode
	 * @param roleCode
	 * @return
	 */
	@Query("from RolePositionLevelMappingEntity rplm where  rplm.tenantCode = :tenantCode "
			+ " and rplm.roleCode = :roleCode ")
	public List<RolePositionLevelMappingEntity> findByRoleCode(@Param("tenantCode")String tenantCode, @Param("roleCode")String roleCode);
	
	/**
	 * Returns the same rows that deleteByPositionLevel removes, across all tenants; an unknown id
	 * gives an empty list.
	 */
	@Query("from RolePositionLevelMappingEntity rplm where rplm.positionLevel.id = :positionLevelId ")
	public List<RolePositionLevelMappingEntity> findByPositionLevel(@Param("positionLevelId")String positionLevelId);
}
