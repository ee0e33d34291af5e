/*
 * Base for PositionService implementations in which each create, update, status and bind or unbind
 * method throws IllegalArgumentException naming the interface method, so a subclass overrides only
 * what it supports. Queries such as findByConditions, findByUserId and changePosition are left
 * abstract and must be written by every concrete subclass.
 */
package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.PositionVo;

import java.util.List;

/**
 * <p>
 * 抽象岗位资源服务访问适配器，所有方法默认抛出未实现异常，继承此类后，
 * 仅需要复写实际要扩展、修改的接口即可
 * </p>
 *
 */
public abstract class AbstractPositionServiceAdapter implements PositionService {
	/**
	 * Suppresses warnings for the ignored parameter; the same holds for every stub below.
	 */
	@SuppressWarnings("unused")
	@Override
	public PositionVo create(PositionVo positionEntity) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.create接口");
	}

	@SuppressWarnings("unused")
	@Override
	public PositionVo update(PositionVo positionEntity) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.update接口");
	}

	@SuppressWarnings("unused")
	@Override
	public PositionVo updateStatus(String positionId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.updateStatus接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void bindOrgAndPosition(String orgId, String positionId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.bindOrgAndPosition接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void unbindOrgAndPosition(String orgId, String positionId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.unbindOrgAndPosition接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void bindRoleAndPosition(String roleId, String positionId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.bindRoleAndPosition接口");
	}

	/**
	 * The list form does not fall back to the single-role stub above, so overriding
	 * bindRoleAndPosition alone leaves this one throwing.
	 */
	@SuppressWarnings("unused")
	@Override
	public void bindRolesAndPosition(List<String> roleIds, String positionId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.bindRolesAndPosition接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void unbindRoleAndPosition(String roleId, String positionId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.unbindRoleAndPosition接口");
	}

	/**
	 * Likewise independent of unbindRoleAndPosition, so both forms need overriding if both are
	 * used.
	 */
	@SuppressWarnings("unused")
	@Override
	public void unbindRolesAndPosition(List<String> roleIds, String positionId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.unbindRolesAndPosition接口");
	}

	/**
	 * User binding exists only in list form, with the position id as the second argument like the
	 * role methods.
	 */
	@SuppressWarnings("unused")
	@Override
	public void bindUsersAndPosition(List<String> userIds, String positionId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.bindUsersAndPosition接口");
	}

	@SuppressWarnings("unused")
	@Override
	public void unbindUsersAndPosition(List<String> userIds, String positionId) {
		throw new IllegalArgumentException("自定义功能资源服务并未实现PositionService.unbindUsersAndPosition接口");
	}
}
