/*
 * Handles organization data by mixing JPQL queries on OrganizationEntity with native SQL on the
 * engine_org, engine_org_user_mapping and engine_org_region_mapping tables. Native modifying
 * statements bind and unbind parents, users and regions straight in the database, and native COUNT
 * queries test those links. These statements bypass the persistence context, so entities already
 * loaded in the same session keep their old state. Modifying queries need a transaction from the
 * caller. Most lookups are scoped by tenantCode and sorted by sortIndex, then newest createTime
 * first.
 */
package com.torvevio.platform.user2.repository;

import com.torvevio.platform.user2.entity.OrganizationEntity;
import com.torvevio.platform.user2.repository.internal.OrganizationRepositoryCustom;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * organization repository
 * 
 *
 */
@Repository("OrganizationRepository")
public interface OrganizationRepository extends JpaRepository<OrganizationEntity, String>, JpaSpecificationExecutor<OrganizationEntity>,
		OrganizationRepositoryCustom {

	/**
	 * 绑定父级机构
	 * 
	 * @param currentOrgId
	 * @param parentOrgId
	 */
	@Modifying
	@Query(value = "update engine_org set parent_id = :parentOrgId where id = :currentOrgId", nativeQuery = true)
	public void bindParent(@Param("currentOrgId") String currentOrgId, @Param("parentOrgId") String parentOrgId);

	/**
	 * 解绑父级机构
	 * 
	 * @param currentOrgId
	 */
	@Modifying
	@Query(value = "update engine_org set parent_id = null where id = :currentOrgId", nativeQuery = true)
	public void unbindParent(@Param("currentOrgId") String currentOrgId);

	/**
	 * 绑定机构用户
	 * 
	 * @param currentOrgId
	 * @param userId
	 */
	@Modifying
	@Query(value = "insert into engine_org_user_mapping (org_id , user_id) values (:currentOrgId , :userId)", nativeQuery = true)
	public void bindUsers(@Param("currentOrgId") String currentOrgId, @Param("userId") String userId);

	/**
	 * 解绑用户的所有机构
	 * 
	 * @param userId
	 */
	@Modifying
	@Query(value = "delete from engine_org_user_mapping where user_id = :userId", nativeQuery = true)
	void unbindUser(@Param("userId") String userId);
	
	/**
	 * 解绑机构的用户
	 * 
	 * @param currentOrgId
	 * @param userId
	 */
	@Modifying
	@Query(value = "delete from engine_org_user_mapping where user_id = :userId and org_id = :currentOrgId", nativeQuery = true)
	void unbindUser(@Param("currentOrgId") String currentOrgId, @Param("userId") String userId);

	/**
	 * 绑定机构与区域
	 * 
	 * @param orgId
	 * @param regionId
	 */
	@Modifying
	@Query(value = "insert into engine_org_region_mapping (org_id , region_id) values (:orgId , :regionId)", nativeQuery = true)
	public void bindRegion(@Param("orgId") String orgId, @Param("regionId") String regionId);
	
	/**
	 * 删除当前机构的区域映射数据
	 * @param orgId
	 */
	@Modifying
	@Query(value = "delete from engine_org_region_mapping where org_id = :orgId", nativeQuery = true)
	void unbindRegionsByOrgId(@Param("orgId") String orgId);
	
	/**
	 * 解绑当前机构的指定区域
	 * @param orgId
	 * @param regionId
	 */
	@Modifying
	@Query(value = "delete from engine_org_region_mapping where org_id = :orgId and region_id = :regionId", nativeQuery = true)
	void unbindRegion(@Param("orgId") String orgId, @Param("regionId") String regionId);

	/**
	 * 根据租户标识查找机构实体集合
	 * @param tenantCode
	 * @return
	 */
	@Query("select o from OrganizationEntity o where o.tenantCode = :tenantCode order by o.sortIndex , o.createTime desc ")
	public List<OrganizationEntity> findByTenantCode(@Param("tenantCode") String tenantCode);
	
	/**
	 * 根据tenantCode获取最顶层的机构
	 * 
	 * @param tenantCode
	 * @return
	 */
	@Query("select distinct org from OrganizationEntity org " + " where org.parent is null and "
			+ " org.tenantCode = :tenantCode  order by org.sortIndex, org.createTime desc")
	public Set<OrganizationEntity> findByTenantCodeAndParentNull(@Param("tenantCode") String tenantCode);

	/**
	 * Returns only the top-level organizations of the tenant whose tstatus equals the given
	 * status, in sortIndex order with newest createTime first. The result is a List, so that order
	 * is kept. Unlike findByTenantCodeAndStatus, which is fixed to tstatus 1, the status here is a
	 * parameter. Passing 1 therefore gives the top-level subset of what findByTenantCodeAndStatus
	 * returns for the same tenant.
	 */
	@Query("from OrganizationEntity org where org.tenantCode = :tenantCode and org.parent is null and org.tstatus = :status " + 
			"order by org.sortIndex, org.createTime desc")
	public List<OrganizationEntity> findByTenantCodeAndParentNullAndStatus(@Param("tenantCode") String tenantCode , @Param("status") Integer status);
	/**
	 * 根据租户查找所有启用的机构
	 * 
	 * @param tenantCode
	 * @return
	 */
	@Query("select org from OrganizationEntity org where org.tenantCode = :tenantCode and org.tstatus = 1")
	List<OrganizationEntity> findByTenantCodeAndStatus(@Param("tenantCode") String tenantCode);

	/**
	 * 根据TenantCode&Code查询Organization对象
	 * 
	 * @param tenantCode
	 * @param code
	 * @return
	 */
	@Query("select distinct org from OrganizationEntity org " + " left join org.parent p " + " left join org.users u "
			+ " left join org.positions po " + " left join org.regions r "
			+ " where org.tenantCode = :tenantCode and org.code = :code")
	public OrganizationEntity findByTenantCodeAndCode(@Param("tenantCode") String tenantCode, @Param("code") String code);

	/**
	 * 根据租户查找指定Code的机构
	 * 
	 * @param tenantCode
	 * @param codes
	 * @return
	 */
	@Query("select distinct org from OrganizationEntity org " + " left join org.parent p " + " left join org.users u "
			+ " left join org.positions po " + " left join org.regions r "
			+ " where org.tenantCode = :tenantCode and org.code in :codes")
	Set<OrganizationEntity> findByTenantCodeAndCodes(@Param("tenantCode") String tenantCode, @Param("codes") Set<String> codes);

	/**
	 * 根据租户&名称模糊查找
	 * 
	 * @param tenantCode
	 * @param orgName
	 * @return
	 */
	@Query("from OrganizationEntity org where org.tenantCode = :tenantCode and org.orgName like CONCAT(CONCAT('%',:orgName),'%') order by org.sortIndex, org.createTime desc")
	Set<OrganizationEntity> findByTenantCodeAndOrgNameLike(@Param("tenantCode") String tenantCode, @Param("orgName") String orgName);

	/**
	 * 根据租户&名称精确查找
	 * 
	 * @param tenantCode
	 * @param name
	 * @return
	 */
	@Query("from OrganizationEntity org "
			+ " left join fetch org.parent pp "
			+ " where org.tenantCode = :tenantCode "
			+ " and  org.orgName = :orgName "
			+ " order by org.sortIndex, org.createTime desc")
	Set<OrganizationEntity> findByTenantCodeAndOrgName(@Param("tenantCode") String tenantCode, @Param("orgName") String name);

	/**
	 * 根据父级机构查找下级机构
	 * 
	 * @param parentId
	 * @return
	 */
	@Query("select distinct org from OrganizationEntity org " + " left join org.parent p " + " left join org.users u "
			+ " left join org.positions po " + " left join org.regions r "
			+ " where org.parent.id = :parentId order by org.sortIndex, org.createTime desc")
	Set<OrganizationEntity> findByParent(@Param("parentId") String parentId);
	
	/**
	 * 根据父级机构和状态查找下级机构
	 * 
	 * @param parentId
	 * @param status
	 * @return
	 */
	@Query("from OrganizationEntity org where org.parent.id = :parentId and org.tstatus = :status order by org.sortIndex, org.createTime desc")
	Set<OrganizationEntity> findByParentAndStatus(@Param("parentId") String parentId , @Param("status") Integer status);

	/**
	 * 根据主键查找机构明细
	 * 
	 * @param ids
	 * @return
	 */
	@Query("from OrganizationEntity m where m.id in :ids")
	Set<OrganizationEntity> findByIds(@Param("ids") List<String> ids);
	
	/**
	 * Loads one organization with its parent, child, users and positions fetched in a single
	 * query. Fetch-joining several collections multiplies rows: for example, 3 children and 4
	 * users give 12 rows. Distinct folds these back into one entity, so the single-result method
	 * gets one object, and an unknown id gives null. Regions are not fetched here. In
	 * findByTenantCodeAndCode, by contrast, the joins are plain and initialize nothing.
	 */
	@Query("select distinct org from OrganizationEntity org left join fetch org.parent left join fetch org.child "
			+ "left join fetch org.users left join fetch org.positions where org.id = :id")
	OrganizationEntity findDetailsById(@Param("id") String id);
	
	/**
	 * 根据主键列表获取集合
	 * @param organizationIds
	 * @return
	 */
	@Query("from OrganizationEntity m left join fetch m.child m_child where m.id in :ids")
	Set<OrganizationEntity> findDetailsByIds(@Param("ids") Set<String> organizationIds);

	/**
	 * The inner join on users means an organization comes back only when that user is linked to
	 * it; otherwise the result is null. The users collection itself is not initialized by this
	 * join. The native countByOrgIdAndUserId answers the same membership question with a count
	 * instead of an entity.
	 */
	@Query("select org from OrganizationEntity org inner join org.users u where org.id = :orgId and u.id = :userId")
	OrganizationEntity findByIdAndUserId(@Param("orgId") String orgId, @Param("userId") String userId);

	/**
	 * Fetch-joins users while filtering on one user id. On each returned organization, the loaded
	 * users collection can therefore hold only that user, not every member. Code that reads
	 * membership from these entities must keep this in mind. Distinct removes the duplicate root
	 * rows. The query sorts by sortIndex and then newest createTime, but the results are returned
	 * in a Set.
	 */
	@Query("select distinct org from OrganizationEntity org left join fetch org.users u " + " where u.id = :userId order by org.sortIndex, org.createTime desc")
	Set<OrganizationEntity> findByUserId(@Param("userId") String userId);
	
	/**
	 * 查找作为子项存在的实体对象
	 * 
	 * @param id
	 * @return
	 */
	@Query("select o from OrganizationEntity o inner join o.child c where c.id = :childId")
	OrganizationEntity findByChildId(@Param("childId") String id);

	/**
	 * 根据用户标识统计用户机构数量
	 * @param userId
	 * @return
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_org_user_mapping WHERE user_id = :userId", nativeQuery = true)
	long countByUserId(@Param("userId") String userId);
	
	/**
	 * 根据机构标识统计机构上用户数量
	 * @param currentOrgId
	 * @return
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_org_user_mapping WHERE org_id = :currentOrgId", nativeQuery = true)
	long countByOrgId(@Param("currentOrgId") String currentOrgId);

	/**
	 * 根据机构标识和用户标识统计数量，不为0表示此用户与机构有关联
	 * @param currentOrgId
	 * @param userId
	 * @return
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_org_user_mapping WHERE org_id = :currentOrgId AND user_id = :userId", nativeQuery = true)
	long countByOrgIdAndUserId(@Param("currentOrgId") String currentOrgId, @Param("userId") String userId);
}
