package com.torvevio.platform.rbac2.server.starter.service;

import com.torvevio.platform.rbac2.server.starter.dto.CompetenceConditionDto;
import com.torvevio.platform.rbac2.server.starter.entity.CompetenceEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Menus and functions are the same entity, so every competenceId may name either one. Bindings
 * come in three forms: bind adds to the current bindings, unbind removes some, and reBind replaces
 * the whole set. Unlike ButtonService.bindRole(roleId, buttonIds), the competence id comes first
 * here and the role ids second, so do not swap arguments when calling both. Menus are looked up by
 * comment and view item within a parent. Root menus have no parent id, so they need the separate
 * ParentNull lookup. countByViewItem counts only tree roots for one view item, while count covers
 * every menu.
 */
public interface CompetenceService {

	/**
	 * 创建一个菜单功能实体
	 * 
	 * @param competence
	 *            要创建的菜单功能
	 * @return 创建成功的菜单功能
	 */
	CompetenceEntity create(CompetenceEntity competence);

	/**
	 * 创建一个菜单功能List对象
	 * 
	 * @param competences
	 *            要创建的菜单功能集合
	 * @return 创建成功的菜单功能集合
	 */
	List<CompetenceEntity> create(List<CompetenceEntity> competences);

	/**
	 * 更新一个菜单功能实体
	 * 
	 * @param competence
	 *            要更新的菜单功能
	 * @return 更新成功的菜单功能
	 */
	CompetenceEntity update(CompetenceEntity competence);

	/**
	 * <p>
	 * 根据要更新的状态实体id，为true或者false，进行更新
	 * </p>
	 * 
	 * @param id
	 *            要更新的菜单功能ID
	 * @param effective
	 *            新的状态
	 */
	void updateStatus(String id, Boolean effective);

	/**
	 * <p>
	 * 为菜单或者功能绑定一个或多个角色
	 * </p>
	 * 
	 * @param competenceId
	 *            要绑定的菜单的ID或功能ID
	 * @param roleIds
	 *            要绑定的角色的ID
	 */
	void bindRole(String competenceId, String[] roleIds);

	/**
	 * <p>
	 * 重新设置角色对菜单或功能的绑定
	 * </p>
	 * 
	 * @param competenceId
	 *            要绑定的菜单的ID或功能ID
	 * @param roleIds
	 *            要绑定的角色的ID
	 */
	void reBindRole(String competenceId, String[] roleIds);

	/**
	 * 将角色从指定的菜单或功能上解除绑定
	 * 
	 * @param competenceId
	 *            要解绑的菜单的ID或功能ID
	 * @param roleIds
	 *            要解绑的角色的ID
	 */
	void unbindRole(String competenceId, String[] roleIds);

	/**
	 * 将一个或多个按钮绑定到指定的菜单或功能上
	 * 
	 * @param competenceId
	 *            要绑定的菜单的ID或功能ID
	 * @param buttonIds
	 *            要绑定的按钮的ID
	 */
	void bindButtons(String competenceId, String[] buttonIds);

	/**
	 * 将按钮从指定的菜单或功能上解除绑定
	 * 
	 * @param competenceId
	 *            要解绑的菜单的ID或功能ID
	 * @param buttonIds
	 *            要解绑的按钮的ID
	 */
	void unbindButtons(String competenceId, String[] buttonIds);

	/**
	 * 将按钮重新绑定到某个菜单或功能上
	 * 
	 * @param competenceId
	 *            要绑定的菜单的ID或功能ID
	 * @param buttonIds
	 *            要绑定的按钮的ID
	 */
	void reBindButtons(String competenceId, String[] buttonIds);

	/**
	 * <p>
	 * 取消与指定的角色所有的菜单关系
	 * </p>
	 * 
	 * @param roleId
	 *            要取消绑定的角色的主键
	 */
	void unbindAllRoles(String roleId);

	/**
	 * 根据某个菜单或者功能的ID，进行删除
	 * 
	 * @param id
	 *            要进行删除的菜单或功能的ID
	 */
	void deleteById(String id);

	/**
	 * 根据条件对象和分页信息进行分页查询
	 * 
	 * @param conditionDto
	 *            要进行查询的条件对象
	 * @param pageable
	 *            要进行分页的信息
	 * @return 查询出来的分页对象
	 */
	Page<CompetenceEntity> findByConditions(CompetenceConditionDto conditionDto, Pageable pageable);

	/**
	 * 根据菜单的展示位置和父菜单的id以及菜单的描述来查询菜单实体
	 * 
	 * @param comment
	 *            菜单的描述
	 * @param viewItem
	 *            菜单的展示位置
	 * @param parentId
	 *            父菜单的id
	 * @return 查询到的菜单实体
	 */
	CompetenceEntity findByCommentAndViewItemAndParent(String comment, int viewItem, String parentId);

	/**
	 * 根据菜单的展示位置以及菜单的描述来查询没有父菜单的菜单实体
	 * 
	 * @param comment
	 *            菜单的描述
	 * @param viewItem
	 *            菜单的展示位置
	 * @return 查询到的菜单实体
	 */
	CompetenceEntity findByCommentAndViewItemAndParentNull(String comment, int viewItem);

	/**
	 * 查询所有的菜单权限
	 * 
	 * @return 所有的菜单权限
	 */
	List<CompetenceEntity> findAll();

	/**
	 * <p>
	 * 统计目前系统中对应位置的菜单树根的个数
	 * </p>
	 * 
	 * @param viewItem
	 *            菜单的展示位置
	 * @return 菜单树根的个数
	 */
	long countByViewItem(int viewItem);

	/**
	 * 查询菜单的个数
	 * 
	 * @return 菜单的个数
	 */
	long count();
}
