/*
 * Contract for user accounts: create, update, password and enable or disable changes, login-time
 * recording, and lookups by id, account, phone, organization and role, or paged conditions.
 */
package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.UserVo;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * <p>
 * 用户资源服务访问接口
 * </p>
 *
 */
public interface UserService {
	public UserVo create(UserVo user);

	public UserVo update(UserVo user);

	/**
	 * Two password overloads exist; the three-argument form also takes the old password.
	 */
	public UserVo updatePassword(String userId, String newPassword);

	public UserVo updatePassword(String userId, String newPassword, String oldPassword);

	public void updateLastloginTime(String userId);

	/**
	 * enabled and disable key on the account, whereas the password methods take the user id.
	 */
	public UserVo enabled(String account);

	public UserVo disable(String account);

	public UserVo findDetailsById(String userId);

	public UserVo findByAccount(String account);

	public List<UserVo> findByAccountLikeOrNameLike(String value);

	public UserVo findByPhone(String phone);

	public Page<UserVo> findByConditions(String value, String name, Integer status, String[] orgIds, Pageable pageable);

	public UserVo findByUserId(String userId);

	/**
	 * <p>
	 * 根据userID转User Value Object
	 * </p>
	 */
	public Set<UserVo> findByIds(List<String> userIds);

	public Set<UserVo> findByOrgCodeAndRoleCode(String orgCode, String roleCode);

	/**
	 * The only method declared without public; interface members are public regardless.
	 */
	List<UserVo> findAll();
}
