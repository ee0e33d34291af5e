/*
 * Handles position data with JPQL lookups on PositionEntity and native SQL on engine_position and
 * engine_position_user_mapping. Native statements link and unlink users and positions, and count
 * those links without loading entities. Most JPQL queries fetch-join some of organization,
 * positionLevel, parent, users and children, so callers get the related data in one round trip.
 * findByTenantCodeAndCode and findByTenantCodeAndName have no @Query; Spring Data derives them
 * from the method names. Modifying statements need the caller's transaction and do not refresh
 * entities already loaded.
 */
package com.torvevio.platform.user2.repository;

import com.torvevio.platform.user2.entity.PositionEntity;
import com.torvevio.platform.user2.repository.internal.PositionRepositoryCustom;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Position
 * 
 * 
 */
@Repository("PositionRepository")
public interface PositionRepository extends JpaRepository<PositionEntity, String>, JpaSpecificationExecutor<PositionEntity>,
		PositionRepositoryCustom {

	/**
	 * Inserts one row linking a user to a position. The user comes first, then the position, which
	 * is the reverse of the argument order in OrganizationRepository.bindUsers. Each call adds a
	 * row; countByUserAndPosition returns more than 0 when the pair is already linked.
	 */
	@Modifying
	@Query(value = "insert into engine_position_user_mapping(user_id,position_id) values (:userId,:positionId)", nativeQuery = true)
	public void bindUser(@Param("userId") String userId, @Param("positionId") String positionId);

	/**
	 * Deletes every mapping row for the user, whatever the position. For example, a user in three
	 * positions loses all three links in one statement. The positions themselves are not touched.
	 */
	@Modifying
	@Query(value = "delete from engine_position_user_mapping where user_id = :userId", nativeQuery = true)
	public void unbindusers(@Param("userId") String userId);
	
	/**
	 * Deletes only the one user and position pair. The first parameter is named id in Java, but it
	 * is bound as :userId.
	 */
	@Modifying
	@Query(value = "delete from engine_position_user_mapping where user_id = :userId and position_id = :positionId", nativeQuery = true)
	void unbindUser(@Param("userId") String id, @Param("positionId") String positionId);

	/**
	 * 根据租户&编码精确查询
	 * 
	 * @param tentnaCode
	 * @param code
	 * @return
	 */
	public PositionEntity findByTenantCodeAndCode(@Param("tenantCode") String tentnaCode, @Param("code") String code);
	
	/**
	 * 根据租户编码和职位编码集合获取职位集合
	 * 
	 * @param viewPoint
	 * @param codes
	 * @return
	 */
	@Query("from PositionEntity p " + " left join fetch p.parent pp " + " left join fetch p.organization o "
			+ " left join fetch p.positionLevel pl " + " left join fetch p.users u "
			+ " where p.tenantCode = :tenantCode and p.code in :codes order by p.createTime desc")
	Set<PositionEntity> findByTenantCodeAndCodes(@Param("tenantCode") String viewPoint, @Param("codes") Set<String> codes);

	/**
	 * 根据租户和职位名称查询职位实体集合
	 * 
	 * @param tenantCode
	 * @param name
	 * @return
	 */
	public List<PositionEntity> findByTenantCodeAndName(@Param("tenantCode") String tenantCode, @Param("name") String name);

	/**
	 * 查找指定租户下指定用户账号的职位
	 * 
	 * @param viewPoint
	 * @param account
	 * @return
	 */
	@Query("select p from PositionEntity p inner join fetch p.users u "
			+ "where p.tenantCode = :tenantCode and u.account = :account order by p.createTime desc")
	public Set<PositionEntity> findByTenantCodeAndAccount(@Param("tenantCode") String viewPoint, @Param("account") String account);
	
	/**
	 * 根据租户标识查询最顶级的职位对象。
	 * 租户标识下，可能存在多个最顶级职位对象，故而返回值为集合
	 * 
	 * @param tenantCode
	 * @return
	 */
	@Query("select distinct p from PositionEntity p " + " where p.parent is null and "
			+ " p.tenantCode = :tenantCode order by p.createTime desc")
	Set<PositionEntity> findByTenantCodeAndParentNull(@Param("tenantCode") String tenantCode);


	/**
	 * 根据租户 及 职位状态 查询
	 * 
	 * @param tenantCode
	 * @param status
	 * @return
	 */
	@Query("from PositionEntity m where m.tenantCode = :tenantCode and  m.tstatus =:tstatus order by m.createTime desc ")
	public Set<PositionEntity> findByTenantCodeAndTstatus(@Param("tenantCode") String tenantCode,
			@Param("tstatus") int status);

	/**
	 * 以编码作为条件获取指定的职位信息
	 * 
	 * @param tenantCode
	 * @param code
	 * @return
	 */
	@Query("select distinct position from PositionEntity position left join fetch position.organization "
			+ "left join fetch position.users left join fetch position.positionLevel where position.tenantCode = :tenantCode and  position.code = :code ")
	PositionEntity findDetailsByTenantCodeAndCode(@Param("tenantCode") String tenantCode, @Param("code") String code);

	/**
	 * 根据租户和机构编码获取机构下的职位明细
	 * @param tenantCode
	 * @param orgCode
	 * @return
	 */
	@Query("select distinct p from PositionEntity p left join fetch p.positionLevel left join fetch p.users left join fetch p.organization o "
			+ "left join fetch p.children children where p.tenantCode = :tenantCode and  o.code = :orgCode ")
	List<PositionEntity> findDetailsByTenantCodeAndOrgCode(@Param("tenantCode") String tenantCode, @Param("orgCode") String orgCode);
	
	/**
	 * 根据主键查找职位明细
	 * 
	 * @param ids
	 * @return
	 */
	@Query("from PositionEntity m where m.id in :ids")
	Set<PositionEntity> findByIds(@Param("ids") List<String> ids);

	/**
	 * The inner fetch join keeps only positions linked to the user. On each of them, it loads the
	 * users collection filtered to that one user, not all holders of the position. There is no
	 * distinct, so each matching mapping row yields a result row. The Set return type then
	 * collapses repeats of the same entity instance from the persistence context.
	 */
	@Query("select p from PositionEntity p inner join fetch p.users u " + "where u.id = :userId order by p.createTime desc")
	Set<PositionEntity> findByUserId(@Param("userId") String userId);
	
	/**
	 * 查询指定职位下面的所有子项
	 * 
	 * @param parentId
	 * @return
	 */
	@Query("from PositionEntity p " + " left join fetch p.parent pp " + " left join fetch p.organization o "
			+ " left join fetch p.positionLevel pl " + " left join fetch p.users u "
			+ " where pp.id = :parentId order by p.createTime desc ")
	Set<PositionEntity> findByParent(@Param("parentId") String parentId);

	/**
	 * 查询指定机构下所有职位
	 * @param organizationId
	 * @return
	 */
	@Query("from PositionEntity p where p.organization.id = :organizationId")
	List<PositionEntity> findByOrganization(@Param("organizationId") String organizationId);
	
	/**
	 * 查询职位等级在指定职位等级集合中的职位
	 * @param positionLevelIds
	 * @return
	 */
	@Query("select p from PositionEntity p " +
			" left join fetch p.positionLevel " +
			" left join fetch p.organization " +
			" left join fetch p.users " +
			" where p.positionLevel.id in :positionLevelIds")
	Set<PositionEntity> findByPositionLevelIds(@Param("positionLevelIds") String[] positionLevelIds);
	
	/**
	 * Loads one position by id with its organization, users, parent and positionLevel fetched.
	 * Distinct folds the one row per user back into a single entity, and an unknown id yields
	 * null. Children are not fetched here, unlike in findDetailsByTenantCodeAndOrgCode and
	 * findDetailsByUserId. Code that needs the subordinate positions must use one of those queries
	 * or findByParent.
	 */
	@Query("select distinct position from PositionEntity position " 
			+ " left join fetch position.organization "
			+ " left join fetch position.users "
			+ " left join fetch position.parent "
			+ " left join fetch position.positionLevel "
			+ " where position.id = :id")
	PositionEntity findDetailsById(@Param("id") String id);
	
	/**
	 * 根据用户标识获取职位数据
	 * @param userId
	 * @return
	 */
	@Query("select p from PositionEntity p inner join fetch p.users u left join fetch p.children where u.id = :userId")
	Set<PositionEntity> findDetailsByUserId(@Param("userId") String userId);
	
	/**
	 * 根据父级获取所有职位数据
	 * @param parentId
	 * @return
	 */
	@Query("select p from PositionEntity p left join fetch p.users left join fetch p.organization o where p.parent.id = :parentId ")
	List<PositionEntity> findDetailsByParentId(@Param("parentId") String parentId);
	
	/**
	 * 根据租户和职位等级获取当前等级下最大的职位名称
	 * @param tenantCode
	 * @param levelId
	 * @return
	 */
	@Query(value = "SELECT MAX(name) FROM engine_position WHERE tenant_code = :tenantCode and position_level_id = :levelId", nativeQuery = true)
	String findMaxName(@Param("tenantCode") String tenantCode, @Param("levelId") String levelId);
	
	/**
	 * 根据用户标识和职位标识统计数量，大于0表示关联
	 * @param userId
	 * @param id
	 * @return
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_position_user_mapping WHERE user_id = :userId AND position_id = :positionId", nativeQuery = true)
	long countByUserAndPosition(@Param("userId") String userId, @Param("positionId") String id);

	/**
	 * 通过职位查询用户数量
	 * @param id
	 * @return
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_position_user_mapping WHERE position_id = :positionId", nativeQuery = true)
	long countUserByPositionId(@Param("positionId") String id);
	
	/**
	 * 通过用户查询职位数量
	 * @param userId
	 * @return
	 */
	@Query(value = "SELECT COUNT(*) FROM engine_position_user_mapping WHERE user_id = :userId", nativeQuery = true)
	long countPositionByUserId(@Param("userId") String userId);
}
