/*
 * Gives OrganizationService implementations a base where every write operation (create, update,
 * status, parent, user and role binding) throws IllegalArgumentException naming the interface
 * method, so a subclass overrides only the writes it supports. The query methods and
 * updateUserMainOrg are not overridden here, so a concrete subclass must still implement them.
 */
package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.OrganizationVo;

/**
 * <p>
 * 抽象组织资源服务访问适配器，所有方法默认抛出未实现异常，继承此类后，
 * 仅需要复写实际要扩展、修改的接口即可
 * </p>
 *
 */
public abstract class AbstractOrganizationServiceAdapter implements OrganizationService {
	/**
	 * Every stub ignores its parameters, which is why unused warnings are suppressed on each
	 * method.
	 */
	@SuppressWarnings("unused")
	@Override
	public OrganizationVo create(OrganizationVo organization) {
		// The exception is unchecked, so a subclass that does not override a method fails at run
		// time, not at compile time.
		throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.create接口");
	}

	@SuppressWarnings("unused")
	@Override
	public OrganizationVo update(OrganizationVo organization) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.update接口");
	}

	@SuppressWarnings("unused")
	@Override
	public OrganizationVo updateStatus(String orgId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.updateStatus接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void bindParent(String currentOrgId, String parentOrgId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.bindParent接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void unbindParent(String currentOrgId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.unbindParent接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void bindUsers(String currentOrgId, String[] userIds) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.bindUsers接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void unbindUser(String userId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.unbindUser接口");
	}

	/**
	 * This two-argument overload is a separate stub from the single-argument unbindUser above;
	 * overriding one form still leaves the other throwing.
	 */
	@SuppressWarnings("unused")
	@Override
	public void unbindUser(String currentOrgId, String[] userId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.unbindUser接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void bindRoles(String currentOrgId, String[] roleIds) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.bindRoles接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void unbindRole(String[] roleId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现OrganizationService.unbindRole接口");
	}
}
