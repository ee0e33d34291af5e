package com.torvevio.platform.user.common.service.organization;

import com.torvevio.platform.user.common.vo.OrganizationExtendVo;

import java.util.List;

/**
 * 组织扩展表 Service
 */
public interface OrganizationExtendService {

	/**
	 * 新增一条org_extend数据
	 * 
	 * @param vo org_extendVo
	 * @return OrganizationExtendVo org_extendVO
	 */
	public OrganizationExtendVo create(OrganizationExtendVo vo);

	/**
	 * 更新一条org_extend数据
	 * 
	 * @param vo org_extendVo
	 * @return OrganizationExtendVo org_extendVO
	 */
	public OrganizationExtendVo update(OrganizationExtendVo vo);

	/**
	 * 根据组织机构查询org_extend
	 * 
	 * @param organization 组织ID
	 * @return
	 */
	public OrganizationExtendVo findDetailByOrganization(String organization);

	/**
	 * 查询没有上级组织的组织扩展数据
	 * 
	 * @return: List<OrganizationExtendVo> 组织扩展vo数据集
	 */
	public List<OrganizationExtendVo> findByNullParent();

	/**
	 * 根据ID批量更新为删除状态
	 * 
	 * @param ids
	 */
	public void updateIsDeleteByIds(String[] ids);
	
	/**
	 * 根据扩展表ID，查询详情
	 * @param id
	 * @return
	 */
	public OrganizationExtendVo findDetailsById(String id);
}
