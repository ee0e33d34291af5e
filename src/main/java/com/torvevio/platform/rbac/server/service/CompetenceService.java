package com.torvevio.platform.rbac.server.service;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.rbac.server.vo.CompetenceVo;

import java.security.Principal;
import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CompetenceService {
	/**
	 * 创建并保存功能信息
	 * 
	 * @param competence
	 * @return 功能信息对象
	 */
	CompetenceVo create(CompetenceVo competence);

	/**
	 * 批量创建功能信息
	 * 
	 * @param competences
	 * @return 功能信息对象列表
	 */
	List<CompetenceVo> createAll(List<CompetenceVo> competences);

	/**
	 * 更新功能内容
	 * 
	 * @param competence
	 * @return 功能信息对象
	 */
	CompetenceVo update(CompetenceVo competence);

	/**
	 * 更新功能状态，用于状态的启用和禁用，若禁用，则用户将无法访问该功能的内容
	 * 
	 * @param id
	 * @param flag
	 *            状态
	 * @return 功能信息表
	 */
	CompetenceVo updateStatus(String id, Boolean flag);

	/**
	 * 为角色绑定功能列表
	 * 
	 * @param roleId
	 *            角色id
	 * @param competenceIds
	 *            功能id列表
	 */
	void bindCompetence(String roleId, String[] competenceIds);

	/**
	 * 为角色解绑功能列表
	 * 
	 * @param roleId
	 *            角色id
	 * @param competenceIds
	 *            功能id列表
	 */
	void unbindCompetence(String roleId, String[] competenceIds);

	/**
	 * 根据角色id解绑所有功能列表
	 * 
	 * @param roleId
	 *            角色id
	 */
	void unbindAllByRoleId(String roleId);

	/**
	 * 删除功能信息表
	 * 
	 * @param competenceId
	 */
	void deleteById(String competenceId);

	/**
	 * 根据是否是操作选项="true",查询操作选项条件下所有功能信息
	 * 
	 * @param viewItem
	 * @return 功能信息列表，json字符串格式
	 */
	JSONArray findByViewItem(Boolean viewItem);

	/**
	 * 获取操作选项和状态条件查询功能信息 <br>
	 * viewItem=false：此条件不做约束<br>
	 * viewItem=true：按照传递的状态进行判断<br>
	 * status==null：查询所有状态的功能信息<br>
	 * status==0||status==1:则按照约定的状态来进行查询
	 * 
	 * @param viewItem
	 * @param status
	 * @return 功能信息列表
	 */
	JSONArray findByViewItemAndStatus(Boolean viewItem, Integer status);

	/**
	 * 前端：获取功能资源信息列表
	 * 
	 * @param viewItem
	 *            是否是操作选项
	 * @param roleNames
	 *            登陆用户角色编码数组
	 * @param status
	 *            状态
	 * @return 功能信息列表，Json数组的字符串形式
	 */
	JSONArray findByViewItemAndRoleNamesAndStatus(Boolean viewItem,
			String[] roleNames, Integer status);

	/**
	 * 根据功能资源uri信息和资源请求状态查询功能资源
	 * 
	 * @param resource
	 *            资源uri
	 * @param status
	 *            状态，可以为null
	 * @return 功能信息列表
	 */
	List<CompetenceVo> findByResource(String resource, Integer status);

	/**
	 * 根据资源请求地址和当前用户查询功能资源
	 * 
	 * @param urls
	 *            请求地址列表
	 * @param principal
	 *            当前用户信息
	 * @return 功能信息列表，json数组形式
	 */
	JSONArray findByUrlResource(String[] urls, Principal principal);

	/**
	 * 根据id查询功能信息
	 * 
	 * @param id
	 * @return 功能列表
	 */
	CompetenceVo findById(String id);

	/**
	 * 查询功能信息
	 * 
	 * @param condition
	 *            条件
	 * @param pagination
	 *            分页对象
	 * @return 功能信息列表
	 */
	Page<CompetenceVo> findByConditions(CompetenceVo condition,
			Pageable pagination);

	/**
	 * 查询全部功能列表
	 */
	List<CompetenceVo> findAll();

	/**
	 * 根据ButtonId获取功能信息列表
	 * 
	 * @param buttonId
	 *            按钮id
	 * @return 功能信息列表
	 */
	Set<CompetenceVo> findByButtonId(String buttonId);

	/**
	 * 根据UserId获取功能信息列表
	 * 
	 * @param userId
	 *            用户id
	 * @return 功能信息列表
	 */
	Set<CompetenceVo> findByUserId(String userId);

	/**
	 * 根据名称+类型+父节点查询功能信息
	 * @param comment
	 * @param viewItem
	 * @param parentId
	 * @return
	 */
	CompetenceVo findByCommentAndViewItemAndParent(String comment, int viewItem, String parentId);

	/**
	 * 根据名称+类型查询无父节点的功能信息
	 * @param comment
	 * @param viewItem
	 * @return
	 */
	CompetenceVo findByCommentAndViewItemAndNullParent(String comment, int viewItem);

	/**
	 * 根据地址+方法搜索功能资源
	 *
	 * @param resource
	 * @param methods
	 * @return
	 */
	CompetenceVo findByResourceAndMethods(String resource, String methods);

	/**
	 * 统计功能资源的数量
	 * 
	 * @return
	 */
	long count();

	/**
	 * 根据条件查询功能资源
	 * 
	 * @param condition
	 * @return
	 */
	List<CompetenceVo> findAllByConditions(CompetenceVo condition);
	
	/**
	 * 统计所有是功能项或者操作项的资源数量
	 * @param isViewItem 
	 */
	long countByViewItem(int isViewItem);

	/**
	 * 根据角色ID查找所有的权限资源列表
	 * @param roleId
	 * @return
	 */
	List<CompetenceVo> findByRoleId(String roleId);
}
