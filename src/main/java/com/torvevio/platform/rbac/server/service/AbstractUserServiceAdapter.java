/*
 * Base for UserService implementations where create, update, both password updates, enabled,
 * disable and findByPhone throw IllegalArgumentException naming the interface method.
 * updateLastloginTime and the other find methods are not stubbed, so concrete subclasses must
 * implement them.
 */
package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.UserVo;

/**
 * <p>
 * 抽象用户资源服务访问适配器，所有方法默认抛出未实现异常，继承此类后，
 * 仅需要复写实际要扩展、修改的接口即可
 * </p>
 *
 */
public abstract class AbstractUserServiceAdapter implements UserService {
	@SuppressWarnings("unused")
	@Override
	public UserVo create(UserVo user) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.create接口");
	}

	@SuppressWarnings("unused")
	@Override
	public UserVo update(UserVo user) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.update接口");
	}

	@SuppressWarnings("unused")
	@Override
	public UserVo updatePassword(String userId, String newPassword) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.updatePassword接口");
	}

	/**
	 * The three-argument overload with the old password is a separate stub; overriding only the
	 * two-argument form leaves this one throwing.
	 */
	@SuppressWarnings("unused")
	@Override
	public UserVo updatePassword(String userId, String newPassword, String oldPassword) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.updatePassword接口");
	}

	@SuppressWarnings("unused")
	@Override
	public UserVo enabled(String account) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.enabled接口");
	}

	@SuppressWarnings("unused")
	@Override
	public UserVo disable(String account) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.disable接口");
	}

	/**
	 * findByPhone is the only query stubbed in this adapter.
	 */
	@SuppressWarnings("unused")
	@Override
	public UserVo findByPhone(String phone) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现UserService.findByPhone接口");
	}
}
