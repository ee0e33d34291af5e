/*
 * Contract for user groups: create, update and status changes, binding users and roles to a group
 * by id arrays, and lookups by id, name, user or paged conditions.
 */
package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.UserGroupVo;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * <p>
 * 用户组资源服务访问接口
 * </p>
 *
 */
public interface UserGroupService {
	public UserGroupVo create(UserGroupVo userGroup);

	public UserGroupVo update(UserGroupVo userGroup);

	public UserGroupVo updateStatus(String groupId);

	public void bindUser(String groupId, String[] userIds);

	public void unBindUser(String groupId, String[] userIds);

	public void bindRole(String groupId, String[] roleIds);

	public void unBindRole(String groupId, String[] roleIds);

	public Set<UserGroupVo> findByUserId(String userId);

	/**
	 * Spring Data paging, with name and status as the filters.
	 */
	public Page<UserGroupVo> findByCondition(String name, Integer status, Pageable pageable);

	/**
	 * Returns a set even though it takes a single group id.
	 */
	public Set<UserGroupVo> findDetailsById(String groupId);

	public Set<UserGroupVo> findByIds(List<String> groupIds);

	public UserGroupVo findByGroupName(String groupName);

	public List<UserGroupVo> findAll();
}
