/*
 * Contract for positions: paged and unpaged searches, create, update and status changes, binding
 * positions to organizations, roles and users, and lookups by id, code or user, including a user's
 * main position.
 */
package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.PositionVo;
import com.torvevio.platform.rbac.server.vo.UserVo;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * <p>
 * 岗位资源服务访问接口
 * </p>
 */
public interface PositionService {
	/**
	 * Paging uses Spring Data Pageable and Page, so callers pass page number, size and sort and
	 * get totals back.
	 */
	public Page<PositionVo> findByConditions(String code, String name, Integer status, Pageable pageable);

	public PositionVo create(PositionVo positionEntity);

	public PositionVo update(PositionVo positionEntity);

	public PositionVo updateStatus(String positionId);

	public void bindOrgAndPosition(String orgId, String positionId);

	public void unbindOrgAndPosition(String orgId, String positionId);

	public void bindRoleAndPosition(String roleId, String positionId);

	/**
	 * In every bind and unbind method the position id is the last argument.
	 */
	public void bindRolesAndPosition(List<String> roleIds, String positionId);

	public void unbindRoleAndPosition(String roleId, String positionId);

	public void unbindRolesAndPosition(List<String> roleIds, String positionId);

	public void bindUsersAndPosition(List<String> userIds, String positionId);

	public void unbindUsersAndPosition(List<String> userIds, String positionId);

	public PositionVo findDetailsById(String positionId);

	public List<PositionVo> findByUserId(String userId);

	public Set<PositionVo> findByIds(List<String> positionIds);

	public PositionVo findByCode(String positionCode);

	/**
	 * 更换用户岗位
	 */
	public UserVo changePosition(String userId, String positionId);

	/**
	 * 根据用户id查询主岗位
	 */
	public PositionVo findMainPositionByUserId(String userId);

	public List<PositionVo> findAllByConditions(PositionVo position);
}
