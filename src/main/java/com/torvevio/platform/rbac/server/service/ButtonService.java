package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.rbac.server.vo.ButtonVo;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;

import java.security.Principal;
import java.util.Set;

public interface ButtonService {
	/**
	 * 创建按钮信息
	 * 
	 * @param button
	 * @return 按钮信息
	 */
	ButtonVo create(ButtonVo button);

	/**
	 * 批量保存或者更新按钮信息
	 * 
	 * @param buttons
	 */
	void batchCreate(Set<ButtonVo> buttons);

	/**
	 * 更新按钮
	 * 
	 * @param button
	 *            按钮信息
	 * @return 按钮信息
	 */
	ButtonVo update(ButtonVo button);

	/**
	 * 更新按钮关联功能
	 * 
	 * @param button
	 *            按钮信息
	 * @param competences
	 *            关联的功能
	 * @return 按钮信息
	 */
	ButtonVo reBindCompetences(ButtonVo button, Set<CompetenceVo> competences);

	/**
	 * 根据按钮id删除按钮
	 * 
	 * @param buttonId
	 */
	void deleteById(String buttonId);

	/**
	 * 批量删除按钮
	 * 
	 * @param buttonIds
	 */
	void batchDelete(String[] buttonIds);

	/**
	 * 根据按钮id和功能id绑定按钮和功能关联关系
	 * 
	 * @param buttonId
	 *            按钮id
	 * @param competenceIds
	 *            功能id
	 */
	void bindCompetences(String buttonId, String[] competenceIds);

	/**
	 * 根据按钮id和功能id解绑按钮和功能关联关系
	 * 
	 * @param buttonId
	 *            按钮id
	 * @param competenceIds
	 *            功能id
	 */
	void unbindCompetences(String buttonId, String[] competenceIds);

	/**
	 * 根据角色id和按钮id绑定角色和按钮关联关系
	 * 
	 * @param roleId
	 *            角色id
	 * @param buttonIds
	 *            按钮id
	 */
	void bindButtons(String roleId, String[] buttonIds);

	/**
	 * 根据角色id和按钮id解绑角色和按钮关联关系
	 * 
	 * @param roleId
	 *            角色id
	 * @param buttonIds
	 *            按钮id
	 */
	void unbindButtons(String roleId, String[] buttonIds);

	/**
	 * 根据角色id解绑角色关联的所有按钮
	 * 
	 * @param roleId
	 */
	void unbindAllByRoleId(String roleId);

	/**
	 * 根据按钮id查询按钮信息
	 * 
	 * @param id
	 *            按钮id
	 * @return 按钮信息
	 */
	ButtonVo findDateilsById(String id);

	/**
	 * 根据按钮编码查询按钮信息
	 * 
	 * @param code
	 *            按钮编码
	 * @return 按钮信息
	 */
	ButtonVo findDetailsByCode(String code);

	/**
	 * 根据用户id获取按钮信息
	 * 
	 * @param userId
	 */
	Set<ButtonVo> findByUserId(String userId);

	/**
	 * 根据角色编码获取角色关联的按钮信息
	 * 
	 * @param roleCode
	 *            角色编码
	 * @return 按钮信息
	 */
	Set<ButtonVo> findByRoleCode(String roleCode);

	/**
	 * 根据当前用户角色和功能获取按钮信息
	 * 
	 * @param roleCode
	 *            角色编码
	 * @param competenceId
	 *            功能id
	 * @return 按钮信息
	 */
	Set<ButtonVo> findButtonByRoleCodeAndCompetenceId(String roleCode, String competenceId);

	/**
	 * 根据功能id获取功能关联的按钮信息
	 * 
	 * @param competenceId
	 *            功能id
	 * @return 按钮信息
	 */
	Set<ButtonVo> findByCompetenceId(String competenceId);

	/**
	 * 根据当前用户获取其拥有的按钮信息
	 * 
	 * @return 按钮信息
	 */
	Set<ButtonVo> findByCurrentUser(Principal principal);
}
