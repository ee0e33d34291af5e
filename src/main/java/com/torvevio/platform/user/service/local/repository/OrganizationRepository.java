/*
 * Spring Data repository for organization tree nodes. It combines JPQL reads on
 * OrganizationV1Entity with native SQL writes to engine_org.parent_id and to the join tables
 * engine_org_user_mapping, engine_org_role_mapping and engine_org_region_mapping. The @Modifying
 * native statements bypass the persistence context, so they need a surrounding transaction, and
 * entities already loaded in that session keep stale parent links or collections until they are
 * reloaded. The insert methods never check for an existing row; the count queries let a caller see
 * that a pair is already bound before calling a bind method. Most listings sort by sortIndex
 * ascending, then createTime descending.
 */
package com.torvevio.platform.user.service.local.repository;

import com.torvevio.platform.user.service.local.entity.OrganizationEntity;
import com.torvevio.platform.user.service.local.repository.internal.OrganizationRepositoryCustom;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The explicit bean name is the one that qualifiers must use when injecting this repository.
 */
@Repository("OrganizationV1Repository")
public interface OrganizationRepository extends
        JpaRepository<OrganizationEntity, String>, JpaSpecificationExecutor<OrganizationEntity>,
        OrganizationRepositoryCustom {
    /**
     * 设定指定节点的上一级节点
     *
     * @param currentOrgId 当前节点的ID
     * @param parentOrgId  指定的上一级节点的ID
     */
    @Modifying
    @Query(value = "update engine_org set parent_id = :parentOrgId where id = :currentOrgId", nativeQuery = true)
    void bindParent(@Param("currentOrgId") String currentOrgId,
                    @Param("parentOrgId") String parentOrgId);

    /**
     * 解绑指定节点的上一级节点
     *
     * @param currentOrgId 当前节点的ID
     */
    @Modifying
    @Query(value = "update engine_org set parent_id = null where id = :currentOrgId", nativeQuery = true)
    void unbindParent(@Param("currentOrgId") String currentOrgId);

    /**
     * 绑定组织与用户的关系
     *
     * @param currentOrgId 当前节点的ID
     * @param userId       要绑定的用户ID
     */
    @Modifying
    @Query(value = "insert into engine_org_user_mapping (org_id , user_id) values (:currentOrgId , :userId)", nativeQuery = true)
    void bindUsers(@Param("currentOrgId") String currentOrgId,
                   @Param("userId") String userId);

    /**
     * 解除组织与用户之间的关系
     *
     * @param userId 用户ID
     */
    @Modifying
    @Query(value = "delete from engine_org_user_mapping where user_id = :userId", nativeQuery = true)
    void unbindUser(@Param("userId") String userId);

    /**
     * 解除指定组织与用户之间的关系
     *
     * @param currentOrgId 组织ID
     * @param userId       用户ID
     */
    @Modifying
    @Query(value = "delete from engine_org_user_mapping where user_id = :userId and org_id = :currentOrgId", nativeQuery = true)
    void unbindUser(@Param("currentOrgId") String currentOrgId,
                    @Param("userId") String userId);

    /**
     * 绑定组织与角色之间的关系
     *
     * @param currentOrgId 当前节点的ID
     * @param roleId       要绑定的角色ID
     */
    @Modifying
    @Query(value = "insert into engine_org_role_mapping (org_id , role_id) values (:currentOrgId , :roleId)", nativeQuery = true)
    void bindRole(@Param("currentOrgId") String currentOrgId,
                  @Param("roleId") String roleId);

    /**
     * 解除组织与指定角色之间的关系
     *
     * @param roleId 当前角色的ID
     */
    @Modifying
    @Query(value = "delete from engine_org_role_mapping where role_id = :roleId", nativeQuery = true)
    void unbindRole(@Param("roleId") String roleId);

    /**
     * 解除组织与指定角色之间的关系
     *
     * @param currentOrgId 当前组织的ID
     * @param roleId       当前角色的ID
     */
    @Modifying
    @Query(value = "delete from engine_org_role_mapping where role_id = :roleId and org_id = :currentOrgId", nativeQuery = true)
    void unbindRole(@Param("currentOrgId") String currentOrgId,
                    @Param("roleId") String roleId);

    /**
     * 查找最顶级的组织机构
     *
     * @return 最顶级的组织机构
     */
    @Query("select distinct org from OrganizationV1Entity org where org.parent is null order by org.sortIndex, org.createTime desc")
    Set<OrganizationEntity> findByNullParent();

    /**
     * 查找指定组织下的所有组织
     *
     * @param parentId 组织ID
     * @return 组织列表
     */
    @Query("from OrganizationV1Entity org where org.parent.id = :parentId order by org.sortIndex, org.createTime desc")
    Set<OrganizationEntity> findByParent(@Param("parentId") String parentId);

    /**
     * Root nodes filtered by tstatus. This variant returns a List, so the rows stay in the order
     * the query sorts them.
     */
    @Query("from OrganizationV1Entity org where org.parent is null and org.tstatus = :status order by org.sortIndex, org.createTime desc")
    List<OrganizationEntity> findByNullParentAndStatus(@Param("status") Integer status);

    /**
     * Direct children of one parent, filtered by tstatus. The path org.parent.id makes this an
     * inner join, so a null parentId matches nothing.
     */
    @Query("from OrganizationV1Entity org where org.parent.id = :parentId and org.tstatus = :status order by org.sortIndex, org.createTime desc")
    Set<OrganizationEntity> findByParentAndStatus(@Param("parentId") String parentId, @Param("status") Integer status);

    /**
     * Exact name match that also fetches each result's parent in the same select. The parent can
     * then be read after the session closes without a lazy load.
     */
    @Query("from OrganizationV1Entity org left join fetch org.parent pp where org.orgName = :orgName order by org.sortIndex, org.createTime desc")
    Set<OrganizationEntity> findByOrgName(@Param("orgName") String orgName);

    /**
     * Single-result query: it returns null when no row matches and throws when several rows share
     * the code, so codes are expected to be unique.
     */
    @Query("from OrganizationV1Entity org  where org.code = :code")
    OrganizationEntity findByCode(@Param("code") String code);

    /**
     * 查找指定ID的组织的详细信息
     *
     * @param id 组织的ID
     * @return 组织的详细信息
     */
    @Query("select distinct org from OrganizationV1Entity org left join fetch org.parent left join fetch org.child "
            + "left join fetch org.users left join fetch org.positions where org.id = :id")
    OrganizationEntity findDetailsById(@Param("id") String id);

    /**
     * 根据用户的ID获取所属的组织机构信息
     *
     * @param userId 用户的ID
     * @return 组织机构信息
     */
    @Query("select distinct org from OrganizationV1Entity org left join fetch org.users inner join org.users u " +
            " where u.id = :userId order by org.sortIndex, org.createTime desc")
    Set<OrganizationEntity> findByUserId(@Param("userId") String userId);

    /**
     * Returns how many rows exist for the exact organization and role pair. A result above 0 means
     * bindRole would insert a duplicate row.
     */
    @Query(value = "SELECT COUNT(*) FROM engine_org_role_mapping WHERE org_id = :currentOrgId AND role_id = :roleId", nativeQuery = true)
    long countByOrgAndRoleId(@Param("currentOrgId") String currentOrgId,
                             @Param("roleId") String roleId);

    /**
     * Same pair check for the user join table, used in the same way before bindUsers.
     */
    @Query(value = "SELECT COUNT(*) FROM engine_org_user_mapping WHERE org_id = :currentOrgId AND user_id = :userId", nativeQuery = true)
    long countByOrgIdAndUserId(@Param("currentOrgId") String currentOrgId,
                               @Param("userId") String userId);

    /**
     * The status is fixed at 1 rather than passed in. This query has no ordering and no fetch
     * join.
     */
    @Query("select org from OrganizationV1Entity org where org.tstatus = 1")
    List<OrganizationEntity> findAllByStatus();

    /**
     * Overrides the inherited findAll, so every findAll() caller gets this query: parents are
     * fetched eagerly and results are sorted newest first. The left join keeps root nodes that
     * have no parent.
     */
    @Override
    @Query("from OrganizationV1Entity org left join fetch org.parent order by org.createTime desc ")
    List<OrganizationEntity> findAll();

    /**
     * Returns only the ids that exist; unknown ids are simply absent from the result, with no
     * error.
     */
    @Query("from OrganizationV1Entity m where m.id in :ids")
    Set<OrganizationEntity> findByIds(@Param("ids") List<String> ids);

    /**
     * 根据节点name模糊查询
     *
     * @param orgName
     * @return Set
     */
    @Query("from OrganizationV1Entity org where orgName like CONCAT(CONCAT('%',:orgName),'%') order by org.sortIndex, org.createTime desc")
    Set<OrganizationEntity> findByOrgNameLike(@Param("orgName") String orgName);

    /**
     * Counts how many organizations a user belongs to, read straight from the join table.
     */
    @Query(value = "SELECT COUNT(*) FROM engine_org_user_mapping WHERE user_id = :userId", nativeQuery = true)
    long countOrganizationByUserId(@Param("userId") String userId);

    /**
     * Counts the users bound to one organization.
     */
    @Query(value = "SELECT COUNT(*) FROM engine_org_user_mapping WHERE org_id = :currentOrgId", nativeQuery = true)
    long countUserByOrgId(@Param("currentOrgId") String currentOrgId);

    /**
     * Counts the organizations bound to one role.
     */
    @Query(value = "SELECT COUNT(*) FROM engine_org_role_mapping WHERE role_id = :roleId", nativeQuery = true)
    long countOrganizationByRoleId(@Param("roleId") String roleId);

    /**
     * Counts the roles bound to one organization.
     */
    @Query(value = "SELECT COUNT(*) FROM engine_org_role_mapping WHERE org_id = :currentOrgId", nativeQuery = true)
    long countRoleByOrgId(@Param("currentOrgId") String currentOrgId);

    /**
     * Finds a node's parent by searching the child collections. It returns null for a root node,
     * because the inner join has nothing to match.
     */
    @Query("select o from OrganizationV1Entity o inner join o.child c where c.id = :childId")
    OrganizationEntity findByChildId(@Param("childId") String childId);

    /**
     * Returns the organization only when the user is a member of it, and null otherwise. This
     * makes it a membership check that also loads the entity.
     */
    @Query("select org from OrganizationV1Entity org inner join org.users u where org.id = :orgId and u.id = :userId")
    OrganizationEntity findByIdAndUserId(@Param("orgId") String orgId, @Param("userId") String userId);

    /**
     * MAX on a string column compares the values as text. For example, '9' sorts above '10', while
     * fixed-width codes such as '009' and '010' compare numerically. The result is null when the
     * level has no rows.
     */
    @Query("select MAX(org.dimensionalityCode) from OrganizationV1Entity org where org.level = :level")
    String findMaxDimensionalityCodeByLevel(@Param("level") Integer level);

    /**
     * Excludes orgId itself, so the node passed in does not contribute its own code to the maximum
     * taken over its siblings. The result is null when the parent has no other children.
     */
    @Query("select MAX(org.dimensionalityCode) from OrganizationV1Entity org where org.parent.id = :parentId and org.id <> :orgId")
    String findMaxChildrenDimensionalityCodeByParentId(@Param("parentId") String parentId, @Param("orgId") String orgId);

    /**
     * 根据当前组织的ID查找当前组织与当前组织的所有子结构
     *
     * @param id 当前组织的ID
     * @return 当前组织与当前组织的所有子结构
     */
    @Query("select org from OrganizationV1Entity org where org.id = :id or org.parent.id = :id")
    List<OrganizationEntity> findByIdAndParentId(@Param("id") String id);

    /**
     * Plain insert with no existence check, so binding the same region twice adds a second row.
     */
    @Modifying
    @Query(value = "insert into engine_org_region_mapping (org_id , region_id) values (:orgId , :regionId)", nativeQuery = true)
    void bindRegion(@Param("orgId") String orgId, @Param("regionId") String regionId);

    /**
     * Removes every region binding of the organization. Call it before bindRegion to replace the
     * whole set.
     */
    @Modifying
    @Query(value = "delete from engine_org_region_mapping where org_id = :orgId", nativeQuery = true)
    void unbindRegionsByOrgId(@Param("orgId") String orgId);

    /**
     * Removes only the one organization and region pair.
     */
    @Modifying
    @Query(value = "delete from engine_org_region_mapping where org_id = :orgId and region_id = :regionId", nativeQuery = true)
    void unbindRegion(@Param("orgId") String orgId, @Param("regionId") String regionId);

    /**
     * Sorted by sortIndex only, with no createTime tiebreak, so nodes with equal sortIndex come
     * back in an unspecified order.
     */
    @Query("select o from OrganizationV1Entity o where o.level = :level order by o.sortIndex asc")
    List<OrganizationEntity> findByLevel(@Param("level") Integer level);
}
