/*
 * Base for UserGroupService implementations: create, update, updateStatus and the user and role
 * bind and unbind methods each throw IllegalArgumentException naming the interface method, while
 * every find method stays abstract for concrete subclasses to supply.
 */
package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.UserGroupVo;

/**
 * <p>
 * 抽象用户组资源服务访问适配器，所有方法默认抛出未实现异常，继承此类后，
 * 仅需要复写实际要扩展、修改的接口即可
 * </p>
 *
 */
public abstract class AbstractUserGroupServiceAdapter implements UserGroupService {
	/**
	 * Each stub ignores its arguments, hence the unused warning suppression repeated on every
	 * method.
	 */
	@SuppressWarnings("unused")
	@Override
	public UserGroupVo create(UserGroupVo userGroup) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserGroupService.create接口");
	}

	@SuppressWarnings("unused")
	@Override
	public UserGroupVo update(UserGroupVo userGroup) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserGroupService.update接口");
	}

	@SuppressWarnings("unused")
	@Override
	public UserGroupVo updateStatus(String groupId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserGroupService.updateStatus接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void bindUser(String groupId, String[] userIds) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserGroupService.bindUser接口");
	}

	/**
	 * Note the capital B in unBindUser and unBindRole, which must match the interface spelling
	 * when overriding.
	 */
	@SuppressWarnings("unused")
	@Override
	public void unBindUser(String groupId, String[] userIds) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserGroupService.unBindUser接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void bindRole(String groupId, String[] roleIds) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserGroupService.bindRole接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void unBindRole(String groupId, String[] roleIds) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserGroupService.unBindRole接口");
	}
}
