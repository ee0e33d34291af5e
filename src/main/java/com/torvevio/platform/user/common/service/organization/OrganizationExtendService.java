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
	public void deleteByIds(String[] ids);
	
	/**
	 * 根据扩展表ID，查询详情
	 * @param id
	 * @return
	 */
	public OrganizationExtendVo findDetailsById(String id);

	/**
	 * 根据组织ID查询自己以及所有下级组织的组织扩展数据，组织ID为空时查询所有未删除的组织扩展数据
	 *
	 * @param orgId 组织ID
	 * @return List<OrganizationExtendVo> 组织扩展vo数据集
	 */
	public List<OrganizationExtendVo> findByOrgIdStruSelfAndDescendant(String orgId);

	/**
	 * 根据字典编码和字典值查询组织扩展数据（包括组织信息）
	 *
	 * @param dictCode 字典编码
	 * @param dictValue 字典值
	 * @return List<OrganizationExtendVo> 组织扩展vo数据集
	 */
	public List<OrganizationExtendVo> findDetailsByDictCodeAndDictValue(String dictCode, String dictValue);
}
