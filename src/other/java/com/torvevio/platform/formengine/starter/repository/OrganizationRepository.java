/*
 * Reads and changes organizations and their links to parents, users and roles. JPQL queries load
 * organizations by parent, status, name, code or member user, and several fetch associations so
 * they can be read once the session is closed. Native SQL writes the parent_id column and the
 * engine_org_user_mapping and engine_org_role_mapping tables directly, bypassing the persistence
 * context, so organizations already loaded in the same EntityManager keep their old state. The
 * count queries tell whether a pair already exists, since the inserts do not check.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.OrganizationEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 组织持久层
 */
@Repository("OrganizationRepository")
public interface OrganizationRepository
		extends JpaRepository<OrganizationEntity, String>, JpaSpecificationExecutor<OrganizationEntity> {

	@Modifying
	@Query(value = "update engine_org set parent_id = :parentOrgId where id = :currentOrgId", nativeQuery = true)
	public void bindParent(@Param("currentOrgId") String currentOrgId, @Param("parentOrgId") String parentOrgId);

	/**
	 * Makes the organization a root, so the null-parent queries return it afterwards.
	 */
	@Modifying
	@Query(value = "update engine_org set parent_id = null where id = :currentOrgId", nativeQuery = true)
	public void unbindParent(@Param("currentOrgId") String currentOrgId);
	
	/**
	 * Adds one mapping row per call, so several users need one call each.
	 */
	@Modifying
	@Query(value = "insert into engine_org_user_mapping (org_id , user_id) values (:currentOrgId , :userId)", nativeQuery = true)
	public void bindUsers(@Param("currentOrgId") String currentOrgId, @Param("userId") String userId);
	
	/**
	 * Removes the user from every organization, unlike the two-argument overload.
	 */
	@Modifying
	@Query(value = "delete from engine_org_user_mapping where user_id = :userId", nativeQuery = true)
	public void unbindUser(@Param("userId") String userId);
	
	/**
	 * Removes only this user-organization pair.
	 */
	@Modifying
	@Query(value = "delete from engine_org_user_mapping where user_id = :userId and org_id = :currentOrgId", nativeQuery = true)
	public void unbindUser(@Param("currentOrgId") String currentOrgId, @Param("userId") String userId);
	
	/**
	 * Adds one organization-role row.
	 */
	@Modifying
	@Query(value = "insert into engine_org_role_mapping (org_id , role_id) values (:currentOrgId , :roleId)", nativeQuery = true)
	public void bindRole(@Param("currentOrgId") String currentOrgId, @Param("roleId") String roleId);
	
	/**
	 * Detaches the role from all organizations.
	 */
	@Modifying
	@Query(value = "delete from engine_org_role_mapping where role_id = :roleId", nativeQuery = true)
	public void unbindRole(@Param("roleId") String roleId);
	
	/**
	 * Detaches the role from the given organization only.
	 */
	@Modifying
	@Query(value = "delete from engine_org_role_mapping where role_id = :roleId and org_id = :currentOrgId", nativeQuery = true)
	public void unbindRole(@Param("currentOrgId") String currentOrgId, @Param("roleId") String roleId);

	/**
	 * Root organizations in sortIndex order, the starting level before descending with
	 * findByParent.
	 */
	@Query("select distinct org from OrganizationEntity org where org.parent is null order by org.sortIndex")
	public List<OrganizationEntity> findByNullParent();

	/**
	 * The path org.parent.id matches only organizations that have a parent, so a null parentId
	 * returns nothing and roots need findByNullParent.
	 */
	@Query("from OrganizationEntity org where org.parent.id = :parentId order by org.sortIndex")
	public List<OrganizationEntity> findByParent(@Param("parentId") String parentId);

	/**
	 * Roots whose tstatus equals the given value.
	 */
	@Query("from OrganizationEntity org where org.parent is null and org.tstatus = :status order by org.sortIndex")
	public List<OrganizationEntity> findByNullParentAndStatus(@Param("status") Integer status);

	/**
	 * Children of one parent filtered by tstatus, in sortIndex order.
	 */
	@Query("from OrganizationEntity org where org.parent.id = :parentId and org.tstatus = :status order by org.sortIndex")
	public List<OrganizationEntity> findByParentAndStatus(@Param("parentId") String parentId,
			@Param("status") Integer status);

	/**
	 * Returns a list because names need not be unique; the left join keeps roots while fetching
	 * each parent.
	 */
	@Query("from OrganizationEntity org left join fetch org.parent pp where org.orgName = :orgName")
	public List<OrganizationEntity> findByOrgName(@Param("orgName") String orgName);

	/**
	 * No match gives null; more than one match raises an exception.
	 */
	@Query("from OrganizationEntity org  where org.code = :code")
	public OrganizationEntity findByCode(@Param("code") String code);

	/**
	 * Loads parent, children, roles, users and positions in one query; distinct collapses the
	 * repeated rows the joins produce.
	 */
	@Query("select distinct org from OrganizationEntity org left join fetch org.parent left join fetch org.child "
			+ "left join fetch org.roles left join fetch org.users left join fetch org.positions where org.id = :id")
	public OrganizationEntity findDetailsById(@Param("id") String id);

	/**
	 * Because the where clause filters the joined users, each result's users collection holds only
	 * that user.
	 */
	@Query("select distinct org from OrganizationEntity org left join fetch org.users u  left join fetch org.roles r "
			+ " where u.id = :userId order by org.sortIndex")
	public Set<OrganizationEntity> findByUserId(@Param("userId") String userId);

	/**
	 * 根据机构id和角色id查询机构与角色的关系若存在则返回数量
	 * 
	 * @param currentOrgId 组织机构id
	 * @param roleId       当前角色id
	 * @return 若关系存在返回对应的数量
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_org_role_mapping WHERE org_id = :currentOrgId AND role_id = :roleId", nativeQuery = true)
	public int countByOrgAndRoleId(@Param("currentOrgId") String currentOrgId, @Param("roleId") String roleId);

	/**
	 * 根据机构id和用户id查询机构与用户的关系若存在则返回数量
	 * 
	 * @param currentOrgId 组织机构id
	 * @param userId       当前用户id
	 * @return 若关系存在返回对应的数量
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_org_user_mapping WHERE org_id = :currentOrgId AND user_id = :userId", nativeQuery = true)
	public int countByOrgIdAndUserId(@Param("currentOrgId") String currentOrgId, @Param("userId") String userId);

	/**
	 * Organizations whose tstatus is 1, unordered.
	 */
	@Query("select org from OrganizationEntity org where org.tstatus = 1")
	List<OrganizationEntity> findAllByStatus();

	/**
	 * Replaces the inherited findAll: fetches each parent and sorts newest first by createTime.
	 */
	@Override
	@Query("from OrganizationEntity org left join fetch org.parent order by org.createTime desc ")
	public List<OrganizationEntity> findAll();

}
