package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.user.common.vo.PositionVo;

import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 角色 岗位关联服务接口
 *
 */
public interface RolePositionMappingService {
	/**
	 * 为角色绑定岗位
	 * 
	 * @param roleId
	 *            角色id
	 * @param positionIds
	 *            岗位id
	 */
	void bindPositions(String roleId, String[] positionIds);

	/**
	 * 为角色解绑岗位
	 * 
	 * @param roleId
	 *            角色id
	 * @param positionIds
	 *            岗位id
	 */
	void unbindPositions(String roleId, String[] positionIds);
	
	/**
	 * 通过角色id删除与角色关联的信息
	 * @param roleId 角色id
	 */
	void unbindAllByRoleId(String roleId);

	/**
	 * 为角色重绑岗位
	 * 
	 * @param roleId
	 *            角色id
	 * @param positionIds
	 *            岗位id
	 */
	void rebindPositions(String roleId, String[] positionIds);
	
	/**
	 * 为岗位绑定角色
	 * 
	 * @param positionId
	 *            岗位id
	 * @param roleIds
	 *            角色id
	 */
	void bindPositionRoles(String positionId, String[] roleIds);
	
	/**
	 * 为岗位解绑角色
	 * 
	 * @param positionId
	 *            岗位id
	 * @param roleIds
	 *            角色id
	 */
	void unbindPositionRoles(String positionId, String[] roleIds);
	
	/**
	 * 为岗位重绑角色
	 * 
	 * @param positionId
	 *            岗位id
	 * @param roleIds
	 *            角色id
	 */
	void rebindPositionRoles(String positionId, String[] roleIds);
	
	/**
	 * 根据角色ID获取岗位
	 *
	 * @param roleId
	 *            角色ID
	 * @return 角色ID对应的岗位
	 */
	Set<PositionVo> findByRoleId(String roleId);

	/**
	 * 根据角色ID获取已经绑定的岗位，根据名称和岗位Code分页获取岗位列表
	 *
	 * @param roleId
	 *            角色ID
	 * @param positionName
	 *            岗位名称
	 * @param positionCode
	 *            岗位CODE
	 * @param pageable
	 *            分页对象
	 * @return 结果
	 */
	Page<PositionVo> findPageByRoleId(String roleId, String positionName, String positionCode, Pageable pageable);

	/**
	 * 根据角色ID获取尚未绑定的岗位，根据名称和岗位Code分页获取岗位列表
	 *
	 * @param roleId
	 *            角色ID
	 * @param positionName
	 *            岗位名称
	 * @param positionCode
	 *            岗位CODE
	 * @param pageable
	 *            分页对象
	 * @return 结果
	 */
	Page<PositionVo> findNotBindRole(String roleId, String positionName, String positionCode, Pageable pageable);

	/**
	 * 获取不属于到任何一个角色的岗位列表
	 *
	 * @param positionName
	 *            岗位名称
	 * @param positionCode
	 *            岗位CODE
	 * @param pageable
	 *            分页对象
	 * @return 结果
	 */
	Page<PositionVo> findNotBindAnyRole(String positionName, String positionCode, Pageable pageable);

	/**
	 * Rebind role positions by id.
	 *
	 * @param roleId
	 * 		the role id to be replaced
	 * @param rebinRoleId
	 * 		the role id to bind instead
	 * @param positionCodes
	 * 		the codes of the positions to rebind
	 */
	void rebindPositionsById(String roleId, String rebinRoleId, String[] positionCodes);
}
