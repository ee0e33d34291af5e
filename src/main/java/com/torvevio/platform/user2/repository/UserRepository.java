/*
 * Reads and updates user records, both within one tenant and across tenants by account or phone.
 * Most single-user lookups fetch-join orgs, groups and positions, sometimes role mappings too, and
 * use distinct so the caller gets one loaded user instead of one row per joined child. Queries by
 * org, position, ids, status or fuzzy account and name join without fetch and leave those
 * collections lazy. The cross-tenant queries order by creation or last-login time, which gives the
 * results a fixed order.
 */
package com.torvevio.platform.user2.repository;

import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.repository.internal.UserRepositoryCustom;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 用户基础服务类
 */
@Repository("UserRepository")
public interface UserRepository extends JpaRepository<UserEntity, String>, JpaSpecificationExecutor<UserEntity>, UserRepositoryCustom {

	/**
	 * Native update of lastlogin_time for the user with this account in this tenant; a
	 * non-matching account changes nothing and raises no error. It needs an active transaction,
	 * and a UserEntity already loaded in the persistence context keeps its old lastloginTime.
	 */
	@Modifying
	@Query(value = "update engine_user set lastlogin_time = :lastloginTime where tenant_code = :tenantCode and user_account = :account ", nativeQuery = true)
	void updateLastloginTime(@Param("tenantCode") String tenantCode, @Param("account") String account, @Param("lastloginTime") Date lastloginTime);
	
	/**
	 * 根据用户手机号码查找用户
	 * @param tenantCode
	 * @param phone
	 * @return
	 */
	@Query("select distinct u from UserEntity u  left join fetch u.orgs  "
			+ "left join fetch u.groups  left join fetch u.positions  "
			+ "left join fetch u.roleUserMappings   "
			+ "where u.tenantCode = :tenantCode and u.phone = :phone ")
	UserEntity findByTenantCodeAndPhone(@Param("tenantCode") String tenantCode, @Param("phone") String phone);
	
	/**
	 * 根据用户账号查询用户信息服务接口
	 * @param tenantCode
	 * @param account
	 * @return
	 */
	@Query("select distinct u from UserEntity u  left join fetch u.orgs  "
			+ "left join fetch u.groups  left join fetch u.positions  "
			+ "left join fetch u.roleUserMappings   "
			+ "where u.tenantCode = :tenantCode and u.account = :account ")
	UserEntity findByTenantCodeAndAccount(@Param("tenantCode") String tenantCode, @Param("account") String account);

	/**
	 * Derived from the method name: exact match on tenantCode and useStatus, no fetch joins, so
	 * collections load lazily on access.
	 */
	Set<UserEntity> findByTenantCodeAndUseStatus(String tenantCode, Integer useStatus);
	
	/**
	 * 根据用户账号模糊查找用户
	 * @param tenantCode
	 * @param account
	 * @return
	 */
	@Query("from UserEntity  u where u.tenantCode = :tenantCode and u.account like CONCAT(CONCAT('%',:account),'%')")
	Set<UserEntity> findByTenantCodeAndAccountLike(@Param("tenantCode") String tenantCode, @Param("account") String account);
	
	/**
	 * 查询用户信息列表，提前子对象
	 * @param tenantCode
	 * @param accounts
	 * @return
	 */
	@Query("select distinct u from UserEntity u  left join fetch u.orgs  "
			+ "left join fetch u.groups  left join fetch u.positions  "
			+ "left join fetch u.roleUserMappings   "
			+ "where u.tenantCode = :tenantCode and u.account in :accounts ")
	Set<UserEntity> findByTenantCodeAndAccounts(@Param("tenantCode") String tenantCode, @Param("accounts") List<String> accounts);
	
	/**
	 * Like findByTenantCodeAndAccounts but with a status filter and no fetch joins; accounts in
	 * another useStatus are left out of the set.
	 */
	@Query("select u from UserEntity u where u.tenantCode = :tenantCode and u.useStatus = :status and u.account in :accounts ")
	Set<UserEntity> findByTenantCodeAndAccountsAndStatus(@Param("tenantCode") String tenantCode, @Param("accounts") List<String> accounts, @Param("status") Integer status);
	
	/**
	 * 根据租户编码和机构Id查询用户列表
	 * @param tenantCode
	 * @param orgId
	 * @return
	 */
	@Query("select u from UserEntity u  left join u.orgs o where u.tenantCode = :tenantCode and o.id = :orgId order by u.createTime desc")
	Set<UserEntity> findByTenantCodeAndOrgId(@Param("tenantCode") String tenantCode,
			@Param("orgId") String orgId);
	
	/**
	 * 根据用户名查询用户信息服务接口
	 * @param tenantCode
	 * @param userName
	 * @return
	 */
	@Query("select distinct u from UserEntity u  left join fetch u.orgs  "
			+ "left join fetch u.groups  left join fetch u.positions  "
			+ "left join fetch u.roleUserMappings   "
			+ "where u.tenantCode = :tenantCode and u.userName = :userName ")
	UserEntity findByTenantCodeAndUserName(@Param("tenantCode") String tenantCode, @Param("userName") String userName);
	/**
	 * 根据用户名模糊查找用户
	 * @param tenantCode
	 * @param username
	 * @return
	 */
	@Query("from UserEntity  u where u.tenantCode = :tenantCode and u.userName like CONCAT(CONCAT('%',:username),'%')")
	Set<UserEntity> findByTenantCodeAndUserNameLike(@Param("tenantCode") String tenantCode, @Param("username") String username);
	
	/**
	 * 根据岗位Id查询用户列表
	 * @param tenantCode
	 * @param positionId
	 * @return
	 */
	@Query("select u from UserEntity u left join u.positions p where u.tenantCode = :tenantCode and p.id = :positionId order by u.createTime desc ")
	Set<UserEntity> findByTenantCodeAndPositionId(@Param("tenantCode") String tenantCode, @Param("positionId") String positionId);

	/**
	 * 根据一组岗位Id查询用户列表
	 * @param tenantCode
	 * @param positionIds
	 * @return
	 */
	@Query("select distinct u from UserEntity u left join u.positions p where u.tenantCode = :tenantCode and p.id in (:positionIds) order by u.createTime desc ")
	Set<UserEntity> findByTenantCodeAndPositionIds(@Param("tenantCode") String tenantCode, @Param("positionIds") Set<String> positionIds);
	
	/**
	 * 根据租户编号查询租户下所有子用户
	 * @param tenantCode
	 * @return
	 */
	@Query("select u from UserEntity u where u.tenantCode=:tenantCode order by u.createTime desc")
	Set<UserEntity> findByTenantCode(@Param("tenantCode") String tenantCode);

	/**
	 * Same match as findByTenantCodeAndAccount but roleUserMappings is not fetched and stays lazy;
	 * null when no user matches.
	 */
	@Query("select distinct m from UserEntity m  left join fetch m.orgs  left join fetch m.groups  "
			+ "left join fetch m.positions  where m.tenantCode = :tenantCode and m.account = :account ")
	UserEntity findDetailsByTenantCodeAndAccount(@Param("tenantCode") String tenantCode, @Param("account") String account);

	/**
	 * Batch form of findDetailsByTenantCodeAndAccount; distinct keeps one entry per user although
	 * each fetched child adds a row, and unmatched accounts produce no entry.
	 */
	@Query("select distinct m from UserEntity m  left join fetch m.orgs  left join fetch m.groups  "
			+ "left join fetch m.positions  where m.tenantCode = :tenantCode and m.account in :accounts ")
	List<UserEntity> findDetailsByTenantCodeAndAccounts(@Param("tenantCode") String tenantCode, @Param("accounts") List<String> accounts);

	/**
	 * No tenant filter: returns every tenant's user with this account, oldest creation first, and
	 * also fetches each position's organization.
	 */
	@Query("select distinct m from UserEntity m  left join fetch m.orgs  left join fetch m.groups  "
			+ "left join fetch m.positions mp  left join fetch mp.organization  "
			+ "where m.account = :account order by m.createTime asc ")
	List<UserEntity> findDetailsByAccount(@Param("account") String account);
	
	/**
	 * Like findDetailsByAccount but limited to one useStatus and ordered by lastloginTime
	 * ascending, so the least recently logged-in match comes first.
	 */
	@Query("select distinct m from UserEntity m  left join fetch m.orgs  left join fetch m.groups  "
			+ "left join fetch m.positions mp  left join fetch mp.organization  "
			+ "where m.account = :account and m.useStatus = :status order by m.lastloginTime asc ")
	List<UserEntity> findDetailsByAccountAndUseStatus(@Param("account") String account, @Param("status") Integer status);

	/**
	 * Loads one user by primary key with orgs, groups and positions fetched; null for an unknown
	 * id.
	 */
	@Query("select distinct m from UserEntity m  left join fetch m.orgs  left join fetch m.groups  "
			+ "left join fetch m.positions where m.id = :id ")
	UserEntity findDetailsById(@Param("id") String id);
	
	/**
	 * IN lookup by primary key with no fetch joins; ids with no row are skipped, so the set can be
	 * smaller than the list.
	 */
	@Query("from UserEntity m where m.id in :ids")
	Set<UserEntity> findByIds(@Param("ids") List<String> ids);
	
	/**
	 * Derived query matching phone in every tenant, collections left lazy.
	 */
	Set<UserEntity> findByPhone(@Param("phone") String phone);
	
	/**
	 * Cross-tenant phone lookup restricted to one useStatus, newest login first, so the first
	 * element is the most recently used match.
	 */
	@Query("select u from UserEntity u where u.phone = :phone and u.useStatus = :useStatus order by u.lastloginTime desc ")
	List<UserEntity> findByPhoneAndUseStatus(@Param("phone") String phone, @Param("useStatus") Integer useStatus);
	
	/**
	 * Fetches orgs, positions and role mappings but not groups, and has no distinct; the Set holds
	 * each returned user instance once although the joins yield one row per child.
	 */
	@Query("select u from UserEntity u left join fetch u.orgs orgs left join fetch u.positions positions "
			+ "left join fetch u.roleUserMappings roleUserMappings " 
			+ "where u.account = :account and u.useStatus = :useStatus order by u.lastloginTime desc ")
	Set<UserEntity> findByAccountAndStatus(@Param("account") String account, @Param("useStatus") Integer useStatus);
	
	/**
	 * Cross-tenant match on account plus the defaultAccount flag; passing true returns that
	 * account's users flagged as default.
	 */
	@Query("select u from UserEntity u where u.account = :account and u.defaultAccount = :defaultAccount ")
	Set<UserEntity> findByAccountAndDefaultAccount(@Param("account")String account, @Param("defaultAccount") Boolean defaultAccount);
	
	/**
	 * Derived count of users whose tenantCode equals the argument; 0 for an unknown tenant.
	 */
	long countByTenantCode(String tenantCode);
}
