/*
 * Reads and removes role-to-user-group bindings through JPQL on RoleUserGroupMappingV1Entity.
 * Counts answer whether a role, a group, or a specific pair is bound. findGroupCodesByRoleCode
 * returns bare codes instead of entities. Both deletes are bulk statements that need a transaction
 * and leave loaded entities untouched.
 */
package com.torvevio.platform.rbac.server.starter.repository;

import com.torvevio.platform.rbac.server.starter.entity.RoleUserGroupMappingEntity;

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
@Repository("RoleUserGroupMappingV1Repository")
public interface RoleUserGroupMappingRepository extends JpaRepository<RoleUserGroupMappingEntity, String> {

  /**
   * Joins through m.role. An unknown role code gives 0.
   */
  @Query("select count(m) from RoleUserGroupMappingV1Entity m where m.role.roleCode = :roleCode")
  long countByRole(@Param("roleCode") String roleCode);

  /**
   * A result above 1 means the pair was stored twice.
   */
  @Query("select count(m) from RoleUserGroupMappingV1Entity m where m.role.roleCode = :roleCode and m.groupCode = :groupCode")
  long countByRoleAndGroupCode(@Param("roleCode") String roleCode, @Param("groupCode") String groupCode);

  /**
   * Counts bindings of the group across all roles.
   */
  @Query("select count(m) from RoleUserGroupMappingV1Entity m where m.groupCode = :groupCode")
  long countByUserGroupCode(@Param("groupCode") String groupCode);

  /**
   * Clears every binding of the group code in one statement.
   */
  @Modifying
  @Query("delete from RoleUserGroupMappingV1Entity m where m.groupCode = :groupCode")
  void deleteByGroupCode(@Param("groupCode") String groupCode);

  /**
   * Uses a subquery on role ids because a bulk delete cannot join through m.role.
   */
  @Modifying
  @Query("delete from RoleUserGroupMappingV1Entity m where m.role.id in (select r.id from RoleV1Entity r where r.roleCode = :roleCode)")
  void deleteByRoleCode(@Param("roleCode") String roleCode);

  /**
   * Returns only the code strings, so no binding or role entity is loaded. A duplicated pair
   * repeats its code in the list.
   */
  @Query("select m.groupCode from RoleUserGroupMappingV1Entity m where m.role.roleCode = :roleCode")
  List<String> findGroupCodesByRoleCode(@Param("roleCode") String roleCode);

  /**
   * Returns null when nothing matches. It throws on a duplicated pair.
   */
  @Query("select m from RoleUserGroupMappingV1Entity m where m.role.roleCode = :roleCode and m.groupCode = :groupCode")
  RoleUserGroupMappingEntity findByRoleAndGroupCode(@Param("roleCode") String roleCode, @Param("groupCode") String groupCode);
}
