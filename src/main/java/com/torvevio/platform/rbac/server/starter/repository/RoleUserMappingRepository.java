/*
 * Reads and removes direct role-to-account bindings on RoleUserMappingV1Entity. Both deletes are
 * bulk statements that need a transaction and bypass the persistence context.
 */
package com.torvevio.platform.rbac.server.starter.repository;

import com.torvevio.platform.rbac.server.starter.entity.RoleUserMappingEntity;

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
@Repository("RoleUserMappingV1Repository")
public interface RoleUserMappingRepository extends JpaRepository<RoleUserMappingEntity, String> {

  /**
   * 0 means the account lacks that role directly. Above 1 means the pair is stored twice.
   */
  @Query("select count(m) from RoleUserMappingV1Entity m where m.role.roleCode = :roleCode and m.userAccount = :userAccount")
  long countByRoleCodeAndUserAccount(@Param("roleCode") String roleCode, @Param("userAccount") String userAccount);

  /**
   * Removes every direct role binding of the account.
   */
  @Modifying
  @Query("delete from RoleUserMappingV1Entity m where m.userAccount = :userAccount")
  void deleteByUserAccount(@Param("userAccount") String userAccount);

  /**
   * Fetch-joins roles so they are loaded with the bindings.
   */
  @Query("select m from RoleUserMappingV1Entity m inner join fetch m.role r where m.userAccount = :userAccount")
  List<RoleUserMappingEntity> findByUserAccount(@Param("userAccount") String userAccount);

  /**
   * Uses a subquery on role ids because a bulk delete cannot join.
   */
  @Modifying
  @Query("delete from RoleUserMappingV1Entity m where m.role.id in (select r.id from RoleV1Entity r where r.roleCode = :roleCode)")
  void deleteByRoleCode(@Param("roleCode") String roleCode);
}
