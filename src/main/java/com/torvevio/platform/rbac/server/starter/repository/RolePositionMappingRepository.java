/*
 * Reads and removes role-to-position bindings through JPQL on RolePositionMappingV1Entity. Callers
 * can look up from either side: by role code or by position code. Count queries answer "is this
 * bound" without loading rows. The two @Modifying deletes remove every binding of one position
 * code or one role code; they need a transaction and bypass the persistence context.
 */
package com.torvevio.platform.rbac.server.starter.repository;

import com.torvevio.platform.rbac.server.starter.entity.RolePositionMappingEntity;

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
@Repository("RolePositionMappingV1Repository")
public interface RolePositionMappingRepository extends JpaRepository<RolePositionMappingEntity, String> {

  /**
   * Counts bindings of the position across all roles. 0 means no role is bound to it.
   */
  @Query("select count(m) from RolePositionMappingV1Entity m where m.positionCode = :positionCode")
  long countByPositionCode(@Param("positionCode") String positionCode);

  /**
   * Joins through m.role to the role code. An unknown role code yields 0.
   */
  @Query("select count(m) from RolePositionMappingV1Entity m where m.role.roleCode = :roleCode")
  long countByRole(@Param("roleCode") String roleCode);

  /**
   * A result of 2 or more signals a duplicated pair, for which findByRoleAndPositionCode throws.
   */
  @Query("select count(m) from RolePositionMappingV1Entity m where m.role.roleCode = :roleCode and m.positionCode = :positionCode")
  long countByRoleAndPosition(@Param("roleCode") String roleCode, @Param("positionCode") String positionCode);

  /**
   * The fetch join loads each binding's role with it, so the list is usable outside a session.
   */
  @Query("select m from RolePositionMappingV1Entity m inner join fetch m.role r where r.roleCode = :roleCode")
  List<RolePositionMappingEntity> findByRole(@Param("roleCode") String roleCode);

  /**
   * Returns null when nothing matches.
   */
  @Query("select m from RolePositionMappingV1Entity m where m.role.roleCode = :roleCode and m.positionCode = :positionCode")
  RolePositionMappingEntity findByRoleAndPositionCode(@Param("roleCode") String roleCode, @Param("positionCode") String positionCode);

  /**
   * Lists every role bound to one position, with the roles loaded by the fetch join. No order is
   * imposed.
   */
  @Query("select m from RolePositionMappingV1Entity m inner join fetch m.role r where m.positionCode = :positionCode")
  List<RolePositionMappingEntity> findByPositionCode(@Param("positionCode") String positionCode);

  /**
   * Deletes all bindings of the position code in one statement, whatever role they point to.
   */
  @Modifying
  @Query("delete from RolePositionMappingV1Entity m where m.positionCode = :positionCode")
  void unbindPositionCode(@Param("positionCode") String positionCode);

  /**
   * Same removal as deleteByRoleCode in the sibling repositories. The subquery on role ids stands
   * in for a join, which bulk deletes cannot use.
   */
  @Modifying
  @Query("delete from RolePositionMappingV1Entity m where m.role.id in (select r.id from RoleV1Entity r where r.roleCode = :roleCode)")
  void unbindRoleCode(@Param("roleCode") String roleCode);
}
