/*
 * Reads and removes role-to-position-level bindings through JPQL on
 * RolePositionLevelMappingV1Entity. It also inherits the methods declared in
 * RolePositionLevelMappingRepositoryCustom. Count queries let callers check for a binding before
 * inserting. Both deletes are bulk statements that need a transaction and do not touch bindings
 * already loaded in the persistence context.
 */
package com.torvevio.platform.rbac.server.starter.repository;

import com.torvevio.platform.rbac.server.starter.entity.RolePositionLevelMappingEntity;

import com.torvevio.platform.rbac.server.starter.repository.internal.RolePositionLevelMappingRepositoryCustom;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 角色绑定的数据层；方法名中的 role 均指角色编码
 */
@Repository("RolePositionLevelMappingV1Repository")
public interface RolePositionLevelMappingRepository extends JpaRepository<RolePositionLevelMappingEntity, String>,
    RolePositionLevelMappingRepositoryCustom {

  /**
   * 0 covers both a role without level bindings and a role code that does not exist.
   */
  @Query("select count(m) from RolePositionLevelMappingV1Entity m where m.role.roleCode = :roleCode")
  long countByRole(@Param("roleCode") String roleCode);

  /**
   * Values above 1 mean duplicate rows, which would make findByRoleAndPositionLevelCode fail.
   */
  @Query("select count(m) from RolePositionLevelMappingV1Entity m where m.role.roleCode = :roleCode and m.positionLevelCode = :positionLevelCode")
  long countByRoleAndPositionLevel(@Param("roleCode") String roleCode, @Param("positionLevelCode") String positionLevelCode);

  /**
   * Fetch-joins the role so each returned binding has it loaded. There is no order by, so list
   * order is whatever the database returns.
   */
  @Query("select m from RolePositionLevelMappingV1Entity m inner join fetch m.role r where m.positionLevelCode = :positionLevelCode")
  List<RolePositionLevelMappingEntity> findByPositionLevelCode(@Param("positionLevelCode") String positionLevelCode);

  /**
   * Returns null when no binding matches. It throws if the pair was stored more than once.
   */
  @Query("select m from RolePositionLevelMappingV1Entity m where m.role.roleCode = :roleCode and m.positionLevelCode = :positionLevelCode")
  RolePositionLevelMappingEntity findByRoleAndPositionLevelCode(@Param("roleCode") String roleCode, @Param("positionLevelCode") String positionLevelCode);

  /**
   * Removes every binding of the level code across all roles. For example, a code bound to three
   * roles loses all three rows in one statement.
   */
  @Modifying
  @Query("delete from RolePositionLevelMappingV1Entity m where m.positionLevelCode = :positionLevelCode")
  void unbindPositionLevelCode(@Param("positionLevelCode") String positionLevelCode);

  /**
   * Uses a subquery on role ids because a bulk delete cannot join through m.role. An unknown role
   * code deletes nothing.
   */
  @Modifying
  @Query("delete from RolePositionLevelMappingV1Entity m where m.role.id in (select r.id from RoleV1Entity r where r.roleCode = :roleCode)")
  void deleteByRoleCode(@Param("roleCode") String roleCode);
}
