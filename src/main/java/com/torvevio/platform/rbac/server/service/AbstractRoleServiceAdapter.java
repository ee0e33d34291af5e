/*
 * Base class for custom role services: create, update, enable and disable throw
 * IllegalArgumentException naming the unimplemented method, while every lookup and deleteByCodes
 * stay for the subclass.
 */
package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.RoleVo;

public abstract class AbstractRoleServiceAdapter implements RoleService {

	@Override
	public RoleVo create(RoleVo role) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现RoleService.create接口");
	}

	@Override
	public RoleVo update(RoleVo role) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现RoleService.update接口");
	}

	@Override
	public void enable(String[] roleIds) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现RoleService.enable接口");
	}

	@Override
	public void disable(String[] roleIds) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现RoleService.disable接口");
	}

}
