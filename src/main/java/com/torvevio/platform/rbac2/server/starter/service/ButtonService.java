package com.torvevio.platform.rbac2.server.starter.service;

import com.torvevio.platform.rbac2.server.starter.entity.ButtonEntity;

import java.util.Set;

/**
 * Button creation, update, deletion and role bindings. In the implementation, button codes must be
 * unique across all buttons, system buttons cannot be updated or deleted, and every binding change
 * asks the role's tenant cache to refresh.
 */
public interface ButtonService {

	/**
	 * 创建一个操作按钮
	 * 
	 * @param button
	 *            要创建的对象
	 * @return 创建后的按钮
	 */
	ButtonEntity create(ButtonEntity button);

	/**
	 * 批量创建按钮
	 * 
	 * @param buttons
	 *            要创建的按钮对象集合
	 */
	void batchCreate(Set<ButtonEntity> buttons);

	/**
	 * 更新一个按钮对象
	 * 
	 * @param button
	 *            要更新的按钮对象
	 * @return 更新后的按钮
	 */
	ButtonEntity update(ButtonEntity button);

	/**
	 * 将一个角色绑定到指定的按钮上去，如果按钮或者角色不存在，将抛出异常
	 * 
	 * @param roleId
	 *            要绑定的角色的ID
	 * @param buttonIds
	 *            要绑定的按钮的ID
	 */
	void bindRole(String roleId, String[] buttonIds);

	/**
	 * 将一个角色重新绑定到指定的按钮上去，如果按钮或者角色不存在，将抛出异常
	 * 
	 * @param roleId
	 *            要绑定的角色的ID
	 * @param buttonIds
	 *            要绑定的按钮的ID
	 */
	void rebindRole(String roleId, String[] buttonIds);

	/**
	 * 将一个和指定按钮绑定的角色解绑，如果按钮或者角色不存在，将抛出异常
	 * 
	 * @param roleId
	 *            要解绑的角色的ID
	 * @param buttonIds
	 *            要解绑的按钮的ID
	 */
	void unbindRole(String roleId, String[] buttonIds);

	/**
	 * <p>
	 * 解绑某个角色与所有按钮的关系
	 * </p>
	 * 
	 * @param roleId
	 *            要解绑的角色ID
	 */
	void unbindAllRoles(String roleId);

	/**
	 * 根据ID批量删除按钮
	 * 
	 * @param ids
	 *            要删除的按钮技术主键
	 */
	void batchDelete(String[] ids);

	/**
	 * 根据技术主键删除某个按钮
	 * 
	 * @param id
	 *            要进行删除的技术主键
	 */
	void deleteById(String id);
}
