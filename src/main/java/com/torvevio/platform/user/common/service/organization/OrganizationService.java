package com.torvevio.platform.user.common.service.organization;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.vo.OrganizationVo;

import java.security.Principal;
import java.util.List;
import java.util.Set;

/**
 * Contract notes taken from the method docs. updateStatus switches the current state rather than
 * setting a given one. disables also returns organizations that were disabled along with the ones
 * named. In findByPrincipal, type 0 includes parent departments and type 1 covers only the user's
 * own department. findChildrenByIdsOrCodes returns direct children only, without the given nodes
 * or deeper levels. findByIdStruSelfAndDescendant does include the node itself and all of its
 * descendants. mergeOrgById keeps targetId as the organization that remains. The region methods
 * take an organization id and an array of region ids; rebindRegions is the reassigning variant.
 */
public interface OrganizationService {

	/** 创建部门对象
	 * @param organizationVo
	 * @return
	 */
	OrganizationVo create(OrganizationVo organizationVo);

	/** 更新部门对象
	 * @param organizationVo
	 * @return
	 */
	OrganizationVo update(OrganizationVo organizationVo);

	/**
	 * 切换组织状态
	 * 
	 * @param id
	 *            组织单元主键
	 * @return 组织单元VO
	 */
	OrganizationVo updateStatus(String id);

	/** 启用组织结构
	 * @param ids
	 * @return
	 */
	Set<OrganizationVo> enables(String[] ids);

	/** 禁用组织结构
	 * @param ids
	 * @return 禁用的组织结构，如果是连带禁用，那么也要算在里面
	 */
	Set<OrganizationVo> disables(String[] ids);

	/**
	 * 设置当前组织的父组织
	 * @param id 当前组织ID
	 * @param parentId 父组织ID
	 */
	void bindParent(String id,String parentId);

	/**
	 * 删除当前组织的父组织
	 * @param id 当前组织ID
	 */
	void unbindParent(String id);

	/**
	 * 重新指定指定当前组织的父组织
	 * @param id 当前组织ID
	 * @param parentId 父组织ID
	 */
	void rebindParent(String id,String parentId);

	/**
	 * 设置当前组织ID与指定的用户的关联关系
	 * @param id 当前组织ID
	 * @param userIds 用户ID
	 */
	void bindUsers(String id,String[] userIds);

	/**
	 * 取消当前组织ID指定用户的关联关系
	 * @param id 当前组织ID
	 * @param userIds 用户ID
	 */
	void unbindUsers(String id,String[] userIds);

	/**
	 * 重新设置当前组织ID与指定的用户的关联关系
	 * @param id 当前组织ID
	 * @param userIds 用户ID
	 */
	void rebindUsers(String id,String[] userIds);

	/** 查找所有的没有父节点的组织单元对象
	 * @return
	 */
	List<OrganizationVo> findByNullParent();

	/**
	 * 查找所有的没有父节点的组织单元对象并根据状态进行过滤
	 * @param status
	 * @return
	 */
	List<OrganizationVo> findByNullParentAndStatus(Integer status);

	/** 查找指定组织单元id下面的所有的下级组织
	 * @param parentId
	 * @return
	 */
	List<OrganizationVo> findByParent(String parentId);

	/**
	 * 公共树查询
	 * 
	 * @param params
	 *            查询条件
	 * @return 组织树
	 */
	List<OrganizationVo> findTreeByConditions(InvokeParams params);

	/** 查找指定组织单元id下面的所有的下级组织，有状态
	 * @param parentId
	 * @param status
	 * @return
	 */
	List<OrganizationVo> findByParentAndStatus(String parentId, Integer status);

	/**
	 * 根据名称模糊查询 返回组织树
	 * @param orgBame
	 * @return
	 */
	JSONArray findByOrgName(String orgBame);

	/**
	 * 查询指定用户ID直属的组织
	 * @param userId
	 * @return
	 */
	JSONArray findByUserId(String userId);

	/** 根据用户id查找组织单元
	 * @param userId
	 * @return
	 */
	Set<OrganizationVo> findOrgByUserId(String userId);
	
	/**
	 * 根据ID查询其组织结构详情
	 * @param id 当前组织ID
	 * @return
	 */
	OrganizationVo findDetailsById(String id);

	/**
	 * 没有在数据库里创建一个实体
	 *
	 * @param id 指定的组织单元 ID
	 * @return
	 */
	Object[] findUnbindOrgById(String id);

	/** 查找多个组织单元
	 * @param ids
	 * @return
	 */
	Set<OrganizationVo> findByIds(List<String> ids);

	/** 查找单个组织单元
	 * @param id
	 * @return
	 */
	OrganizationVo findById(String id);

	/** 通过部分组织名称查找组织单元
	 * @param orgName
	 * @return
	 */
	Set<OrganizationVo> findByOrgNameLike(String orgName);

	/** 通过组织编号查找组织单元
	 * @param code
	 * @return
	 */
	OrganizationVo findByCode(String code);

	/** 通过组织子节点id查找组织单元
	 * @param childId
	 * @return
	 */
	OrganizationVo findByChild(String childId);

	/** 查找所有组织单元
	 * @return
	 */
	List<OrganizationVo> findAll();

	/** 查找用户主部门
	 * @param userId
	 * @return
	 */
	OrganizationVo findMainOrgByUserId(String userId);

	/** 更新用户的主组织
	 * @param userId
	 * @param orgId
	 */
	void updateUserMainOrg(String userId, String orgId);

	/**
	 * 根据类型 和 subject获取 本部门 或本部门的上级部门信息
	 * @param type 类型，0包含上级部门，1本部门
	 * @param principal
	 * @return
	 */
	Set<OrganizationVo> findByPrincipal(Integer type, Principal principal);

	/**
	 * 根据组织结构类型，组织结构编码模糊查找组织结构
	 * 
	 * @param organizationType
	 *            组织情结类型
	 * @param code
	 *            组织机构编码
	 * @param status
	 *            状态
	 * @return
	 */
	Set<OrganizationVo> findByTypeAndLevel(Integer organizationType, String code, Integer status);

	/**
	 * 合并组织
	 * @param targetId 目标(存留的组织id)
	 * @param id 合并的组织id
	 */
	void mergeOrgById(String targetId, String id);

	/**
	 * 批量将地址和目前的部门绑定
	 * @param orgId 需要绑定的部门id
	 * @param regionIds 需要绑定的地区id集合
	 */
	void bindRegions(String orgId, String[] regionIds);

	/**
	 * 批量将地址和目前的部门进行重新绑定
	 * @param orgId 需要绑定的部门id
	 * @param regionIds 需要绑定的地区id集合
	 */
	void rebindRegions(String orgId, String[] regionIds);

	/**
	 * 批量将地址和目前的部门进行取消绑定
	 * @param orgId 需要绑定的部门id
	 * @param regionIds 需要绑定的地区id集合
	 */
	void unbindRegions(String orgId, String[] regionIds);

	/**
	 * 查找当前组织（ids和codes）的下级数据（不包括自身和下级的下级）
	 * @param ids 组织id集合
	 * @param codes 组织编码集合
	 * @return
	 */
	List<OrganizationVo> findChildrenByIdsOrCodes(String[] ids, String[] codes);

	/**
	 * 根据当前组织的Id查询当前组织结构自身和其所有下级的信息
	 * @param organizationId 当前指定组织的id
	 * @return
	 */
	List<OrganizationVo> findByIdStruSelfAndDescendant(String organizationId);

	/**
	 * 根据级别查询对应组织
	 * @param level 级别
	 * @return
	 */
	List<OrganizationVo> findByLevel(Integer level);

	/**
	 * 根据级别查询父级别组织
	 * @param level 级别
	 * @return
	 */
	List<OrganizationVo> findParentsByLevel(Integer level);

}
