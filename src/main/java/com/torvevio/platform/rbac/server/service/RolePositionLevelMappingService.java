package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.user.common.vo.PositionLevelSimpleVo;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 角色和岗位层级关联服务接口
 *
 */
public interface RolePositionLevelMappingService {
	/**
	 * 根据岗位层级ID与角色ID绑定
	 *
	 * @param positionLevelId
	 * @param roleIds
	 */
	void bindPositionLevelRoles(String positionLevelId, String[] roleIds);

	/**
	 * 根据岗位层级ID或角色ID重绑定
	 * 
	 * @param positionLevelId
	 * @param roleIds
	 */
	void rebindPositionLevelRoles(String positionLevelId, String[] roleIds);

	/**
	 * 根据岗位层级ID或角色ID解绑
	 *
	 * @param positionLevelId
	 * @param roleIds
	 */
	void unbindPositionLevelRoles(String positionLevelId, String[] roleIds);

	/**
	 * 根据岗位层级ID解绑
	 *
	 * @param positionLevelIds
	 */
	void unbindPositionLevels(String[] positionLevelIds);

	/**
	 * 根据岗位层级ID或删解绑
	 *
	 * @param positionLevelId
	 */
	void deletePositionLevelUnbindRole(String positionLevelId);

	/**
	 * 根据岗位层级ID数组或删解绑
	 *
	 * @param positionLevelIds
	 *            岗位层级id数组
	 */
	void deletePositionLevelsUnbindRole(String[] positionLevelIds);
	
	/**
	 * 根据条件查询岗位层级列表
	 *
	 * @param searchParams
	 *            搜索条件
	 * @param pageable
	 *            分页对象
	 * @return 分页后的岗位层级列表
	 */
	Page<PositionLevelSimpleVo> findByConditions(Map<String, Object> searchParams, Pageable pageable);

	/**
	 * 根据岗位层级名称和角色名称获取岗位层级列表
	 *
	 * @param name
	 *            岗位层级名称
	 * @param roleName
	 *            角色名称
	 *
	 * @return 岗位层级列表
	 */
	List<PositionLevelSimpleVo> findByNameAndRoleName(String name, String roleName);

	/**
	 * 根据岗位层级编码查询岗位层级信息
	 *
	 * @param code
	 *            岗位层级编码
	 * @return 岗位层级信息列表
	 */
	List<PositionLevelSimpleVo> findByPositionLevelCode(String code);

	/**
	 * 根据岗位层级code获取角色列表
	 * 
	 * @param code
	 *  	岗位层级code
	 * @return 通过岗位层级编码查询角色信息
	 */
	List<RoleVo> findRolesByPositionLevelCode(String code);
}
