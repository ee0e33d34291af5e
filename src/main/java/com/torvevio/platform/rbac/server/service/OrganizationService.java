/*
 * Contract for managing organizations: creating and updating them, linking each to a parent to
 * form a tree, binding users and roles, and querying by id, code, name, user, parent or status.
 * Results come back as OrganizationVo lists or sets, as fastjson JSONArray for the name and user
 * lookups, and as a raw Object array for unbound organizations.
 */
package com.torvevio.platform.rbac.server.service;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.rbac.server.vo.OrganizationVo;

import java.security.Principal;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * 组织资源服务访问接口
 * </p>
 *
 */
public interface OrganizationService {
	public OrganizationVo create(OrganizationVo organization);

	public OrganizationVo update(OrganizationVo organization);

	/**
	 *
	 * <p>
	 * 修改用户的主组织机构
	 * </p>
	 */
	public void updateUserMainOrg(String userId, String orgId);

	public OrganizationVo updateStatus(String orgId);

	public void bindParent(String currentOrgId, String parentOrgId);

	public void unbindParent(String currentOrgId);

	public void bindUsers(String currentOrgId, String[] userIds);

	/**
	 * The one-argument form names no organization, unlike the overload below that takes an
	 * organization id together with user ids.
	 */
	public void unbindUser(String userId);

	public void unbindUser(String currentOrgId, String[] userId);

	public void bindRoles(String currentOrgId, String[] roleIds);

	public void unbindRole(String[] roleId);

	/**
	 * 
	 * <p>
	 * 查询一级组织机构
	 * </p>
	 */
	public List<OrganizationVo> findByNullParent();

	/**
	 * 
	 * <p>
	 * 根据上级机构Id查询上级机构下的所有子级机构
	 * </p>
	 */
	public List<OrganizationVo> findByParent(String parentOrgId);

	/**
	 * 根据条件查询所有的组织机构,并且封装成树型结构返回给调用方
	 */
	public List<OrganizationVo> findTreeByConditions(Map<String, Object> conditions);

	/**
	 * 
	 * <p>
	 * 根据状态查询一级机构
	 * </p>
	 */
	public List<OrganizationVo> findByNullParentAndStatus(Integer status);

	/**
	 * 根据父级机构id与状态码，查询他下级的所有机构
	 */
	public List<OrganizationVo> findByParentAndStatus(String parentOrgId, Integer status);

	/**
	 * Returns a fastjson JSONArray rather than typed value objects, so callers read fields by key.
	 */
	public JSONArray findByOrgName(String orgName);

	public JSONArray findByUserId(String userId);

	public OrganizationVo findDetailsById(String orgId);

	public Object[] findUnbindOrgById(String orgId);

	public List<OrganizationVo> findAll();

	/**
	 * The Set return types here and in findByIds and findByOrgNameLike rely on OrganizationVo
	 * equality to drop duplicates.
	 */
	public Set<OrganizationVo> findOrgByUserId(String userId);

	public Set<OrganizationVo> findByIds(List<String> orgIds);

	public List<OrganizationVo> findRootOrg();

	public OrganizationVo findById(String orgId);

	public Set<OrganizationVo> findByOrgNameLike(String orgName);

	public OrganizationVo findByCode(String code);

	public OrganizationVo findByChild(String childOrgId);

	public OrganizationVo findMainOrgByUserId(String userId);

	/**
	 * 
	 * <p>
	 * 根据用户或岗位类型查询相应的组织机构
	 * </p>
	 */
	public Set<OrganizationVo> findByPrincipal(Integer type, Principal principal);
}
