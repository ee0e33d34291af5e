/*
 * Reads and removes role-to-org bindings with hand-written JPQL, which uses the entity names
 * RoleOrgMappingV1Entity and RoleV1Entity rather than class names. Count methods let a caller test
 * for a binding before adding or removing one. The two bulk deletes clear every binding of an org
 * code or of a role code in one statement. They need a surrounding transaction, and they bypass
 * the persistence context, so bindings already loaded there are not updated.
 */
package com.torvevio.platform.rbac.server.starter.repository;

import com.torvevio.platform.rbac.server.starter.entity.RoleOrgMappingEntity;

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
@Repository("RoleOrgMappingV1Repository")
public interface RoleOrgMappingRepository extends JpaRepository<RoleOrgMappingEntity, String> {

  @Query("select count(m) from RoleOrgMappingV1Entity m where m.orgCode = :orgCode")
  long countByOrgCode(@Param("orgCode") String orgCode);

  /**
   * Reaches the role code through m.role, which joins the role table. The result is 0 both when
   * the role has no bindings and when no role has that code.
   */
  @Query("select count(m) from RoleOrgMappingV1Entity m where m.role.roleCode = :roleCode")
  long countByRole(@Param("roleCode") String roleCode);

  /**
   * The result can exceed 1 if the pair was stored twice; in that case findByRoleAndOrgCode cannot
   * return a single row.
   */
  @Query("select count(m) from RoleOrgMappingV1Entity m where m.role.roleCode = :roleCode and m.orgCode = :orgCode")
  long countByRoleAndOrgCode(@Param("roleCode") String roleCode, @Param("orgCode") String orgCode);

  @Modifying
  @Query("delete from RoleOrgMappingV1Entity m where m.orgCode = :orgCode")
  void deleteByOrgCode(@Param("orgCode") String orgCode);

  /**
   * Matches the role through a subquery on role ids, because a bulk delete cannot follow the
   * m.role path as a join. An unknown role code deletes nothing.
   */
  @Modifying
  @Query("delete from RoleOrgMappingV1Entity m where m.role.id in (select r.id from RoleV1Entity r where r.roleCode = :roleCode)")
  void deleteByRoleCode(@Param("roleCode") String roleCode);

  /**
   * Matches roles by id, unlike the code-based methods. Ids with no binding for this org code
   * simply add no rows.
   */
  @Query("select m from RoleOrgMappingV1Entity m where m.orgCode = :orgCode and m.role.id in :roleIds")
  Set<RoleOrgMappingEntity> findByOrgCodeAndRoleIds(@Param("orgCode") String orgCode, @Param("roleIds") String[] roleIds);

  /**
   * The fetch join loads each binding's lazy role in the same query, so callers can read getRole()
   * after the session closes.
   */
  @Query("select m from RoleOrgMappingV1Entity m inner join fetch m.role r where r.roleCode = :roleCode")
  Set<RoleOrgMappingEntity> findByRole(@Param("roleCode") String roleCode);

  /**
   * Returns null when nothing matches. If two rows match, Spring Data throws rather than picking
   * one.
   */
  @Query("select m from RoleOrgMappingV1Entity m where m.role.roleCode = :roleCode and m.orgCode = :orgCode")
  RoleOrgMappingEntity findByRoleAndOrgCode(@Param("roleCode") String roleCode, @Param("orgCode") String orgCode);
}
