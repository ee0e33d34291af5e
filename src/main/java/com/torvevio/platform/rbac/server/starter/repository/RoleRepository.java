/*
 * Looks up roles in several ways: by code, name, id, status, linked competence, or parent. It also
 * resolves roles from each binding table. The last five queries each read one table (user account,
 * org, user group, position, position level) and return the distinct roles bound to any of the
 * given codes. Specification queries come from JpaSpecificationExecutor, and further methods come
 * from RoleRepositoryCustom. JPQL names the role entity RoleV1Entity.
 */
package com.torvevio.platform.rbac.server.starter.repository;

import com.torvevio.platform.rbac.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac.server.starter.repository.internal.RoleRepositoryCustom;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 角色的数据层
 */
@Repository("RoleV1Repository")
public interface RoleRepository extends JpaRepository<RoleEntity, String>, JpaSpecificationExecutor<RoleEntity>, RoleRepositoryCustom {

  /**
   * Returns null when no role has the code. It throws if more than one does.
   */
  @Query("select r from RoleV1Entity r where r.roleCode = :roleCode")
  RoleEntity findByRoleCode(@Param("roleCode") String roleCode);

  /**
   * Matches any of the given codes. The query sorts by creation date, oldest first.
   */
  @Query("select r from RoleV1Entity r where r.roleCode in :roleCodes order by r.createDate")
  Set<RoleEntity> findByRoleCodes(@Param("roleCodes") Collection<String> roleCodes);

  @Query("select r from RoleV1Entity r where r.roleName in :roleNames order by r.createDate")
  Set<RoleEntity> findByRoleNames(@Param("roleNames") Collection<String> roleNames);

  @Query("select r from RoleV1Entity r where r.id in :ids order by r.createDate")
  Set<RoleEntity> findByIds(@Param("ids") Collection<String> ids);

  /**
   * Equality on tstatus. A null status matches no row, since SQL = never matches null.
   */
  @Query("select r from RoleV1Entity r where r.tstatus = :status order by r.createDate")
  List<RoleEntity> findByTstatus(@Param("status") Integer status);

  /**
   * The left join keeps roles whose parent is null while loading the parent of the rest in one
   * query. distinct returns each role once.
   */
  @Query("select distinct r from RoleV1Entity r left join fetch r.parent order by r.createDate")
  List<RoleEntity> findAllWithParent();

  /**
   * The inner join drops roles with no competences. distinct lists a role once even if its
   * competence row would repeat.
   */
  @Query("select distinct r from RoleV1Entity r inner join r.competences c where c.id = :competenceId order by r.createDate")
  List<RoleEntity> findByCompetenceId(@Param("competenceId") String competenceId);

  /** 直接绑定到账号的角色 */
  @Query("select distinct m.role from RoleUserMappingV1Entity m where m.userAccount = :userAccount")
  Set<RoleEntity> findByUserAccount(@Param("userAccount") String userAccount);

  /**
   * distinct collapses a role bound to several of the codes. For example, with codes A and B, a
   * role bound to both is returned once.
   */
  @Query("select distinct m.role from RoleOrgMappingV1Entity m where m.orgCode in :orgCodes")
  Set<RoleEntity> findByOrgCodes(@Param("orgCodes") Collection<String> orgCodes);

  /**
   * Same shape as findByOrgCodes, over user-group bindings.
   */
  @Query("select distinct m.role from RoleUserGroupMappingV1Entity m where m.groupCode in :groupCodes")
  Set<RoleEntity> findByGroupCodes(@Param("groupCodes") Collection<String> groupCodes);

  /**
   * Same shape, over position bindings.
   */
  @Query("select distinct m.role from RolePositionMappingV1Entity m where m.positionCode in :positionCodes")
  Set<RoleEntity> findByPositionCodes(@Param("positionCodes") Collection<String> positionCodes);

  /**
   * Same shape, over position-level bindings.
   */
  @Query("select distinct m.role from RolePositionLevelMappingV1Entity m where m.positionLevelCode in :positionLevelCodes")
  Set<RoleEntity> findByPositionLevelCodes(@Param("positionLevelCodes") Collection<String> positionLevelCodes);
}
