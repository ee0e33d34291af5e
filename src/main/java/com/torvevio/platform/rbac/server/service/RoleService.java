package com.torvevio.platform.rbac.server.service;

import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.rbac.server.vo.RoleVo;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 角色管理服务
 * 
 *
 */
public interface RoleService {
	/**
	 * 创建角色信息
	 * 
	 * @param role
	 * @return 角色信息
	 */
	RoleVo create(RoleVo role);

	/**
	 * 更新角色信息
	 * 
	 * @param role
	 * @return 角色信息
	 */
	RoleVo update(RoleVo role);

	/**
	 * 启用角色
	 * 
	 * @param roleIds
	 */
	void enable(String[] roleIds);

	/**
	 * 停用角色
	 * 
	 * @param roleIds
	 */
	void disable(String[] roleIds);

	/**
	 * 根据角色id查询角色信息
	 * 
	 * @param id
	 * @return 角色信息
	 */
	RoleVo findById(String id);

	/**
	 * 管理平台：根据角色状态查询角色
	 * 
	 * @param status
	 *            角色状态
	 * @return 角色信息列表
	 */
	List<RoleVo> findByStatus(Integer status);

	/**
	 * 管理平台：根据用户Id和角色状态查询角色
	 * 
	 * @param userId
	 * @param status
	 * @return 角色信息列表
	 */
	List<RoleVo> findAllByUserId(String userId, Integer status);

	/**
	 * 根据用户Id查询用于权限验证的角色（即findAllByUserId(userId, 0)）
	 * 
	 * @param userId
	 * @return 角色信息列表
	 */
	default List<RoleVo> findAllByUserId(String userId) {
		return this.findAllByUserId(userId, 0);
	}

	/**
	 * 根据用户账号查询用于权限验证的角色：包括用户直接绑定的、所属组织机构的、所属用户组的和主岗位的角色
	 * 
	 * @param userAccount
	 * @return 角色信息列表
	 */
	List<RoleVo> findAllByUserAccount(String userAccount);

	/**
	 * 根据功能id获取角色信息列表
	 * 
	 * @param id
	 * @return 角色信息列表
	 */
	List<RoleVo> findByCompetenceId(String id);

	/**
	 * 根据ids查询角色信息列表
	 * 
	 * @param ids
	 * @return 角色信息列表
	 */
	Set<RoleVo> findByIds(List<String> ids);

	/**
	 * 获取角色信息树
	 * 
	 * @return 角色信息
	 */
	Set<RoleVo> findRoleTree();

	/**
	 * 根据条件查询角色信息
	 * 
	 * @param condition
	 *            参数：自定义的实体类
	 * @param pagination
	 *            分页对象
	 * @return 角色信息列表
	 */
	Page<RoleVo> findByConditions(InvokeParams condition,
			Pageable pagination);

	/**
	 * 根据角色编码查询角色信息
	 * 
	 * @param code
	 *            角色编码
	 * @return 角色信息
	 */
	RoleVo findByCode(String code);

	/**
	 * 根据用户查询角色信息
	 * 
	 * @param userId
	 *            用户id
	 * @return 角色信息列表
	 */
	Set<RoleVo> findByUserId(String userId);

	/**
	 * 根据用户名查询角色信息
	 * 
	 * @param userAccount
	 *            用户 账号
	 * @return 角色信息列表
	 */
	Set<RoleVo> findByUserAccount(String userAccount);

	/**
	 * 其他平台，根据角色名称查找角色信息
	 * 
	 * @param roleNames
	 *            角色名称
	 * @return 角色信息列表
	 */
	Set<RoleVo> findByRoleNames(Set<String> roleNames);

	/**
	 * 其他平台，根据组织结构代码查找角色信息
	 * 
	 * @param orgCode
	 *            组织结构code
	 * @return 角色信息
	 */
	List<RoleVo> findByOrgCode(String orgCode);

	/**
	 * 根据岗位编码查询角色列表
	 * @param positionCode
	 * @return
	 */
	Set<RoleVo> findByPositionCode(String positionCode);

	/**
	 * 根据岗位分组查找角色列表
	 * @param groupCode
	 * @return
	 */
	List<RoleVo> findByGroupCode(String groupCode);

	/**
	 * 查询全部角色
	 * @return
	 */
	List<RoleVo> findAll();

	/**
	 * 根据codes删除角色
	 * @param codes
	 */
	void deleteByCodes(String[] codes);

	/**
	 * 根据roleCode获取角色信息
	 * @param roleCodes
	 */
	Set<RoleVo> findByRoleCodes(Set<String> roleCodes);

	/**
	 * 查询所有角色
	 * @param pagination
	 * @return
	 */
	Page<RoleVo> findAll(Pageable pagination);
}
