/*
 * Spring Data JPA repository for users with String ids, combining single-user lookups by account,
 * idcard or phone with the custom methods from UserRepositoryCustom.
 */
package com.torvevio.platform.formengine.starter.repository;

import com.torvevio.platform.formengine.entity.UserEntity;
import com.torvevio.platform.formengine.starter.repository.internal.UserRepositoryCustom;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 用户信息 Repository 类
 */
@Repository("UserRepository")
public interface UserRepository extends JpaRepository<UserEntity, String>, JpaSpecificationExecutor<UserEntity>, UserRepositoryCustom {

	/**
	 * Returns null for an unknown account, and throws if two users share one.
	 */
	@Query("from UserEntity u where u.account = :account")
	UserEntity findByAccount(@Param("account") String account);

	UserEntity findByIdcard(String idcard);
	/**
	 * Fetch-joins orgs, groups and positions in one query, with distinct collapsing the row
	 * multiplication from the three collections into one user. Left joins still return users that
	 * have none.
	 */
	@Query(value = ("select distinct m from UserEntity m  left join fetch m.orgs  left join fetch m.groups  left join fetch m.positions where m.id = :id "
	))
	UserEntity findDetailsById(@Param(value = "id") String id);

	/**
	 * Derived single-result query, so duplicate phone numbers make it throw rather than pick one.
	 */
	UserEntity findByPhone(String phone);

}
