package com.torvevio.platform.dictionary.common.service;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.dictionary.common.vo.DictItemOrgMappingQueryVo;
import com.torvevio.platform.user.common.vo.OrganizationExtendVo;
import com.torvevio.platform.user.common.vo.OrganizationVo;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * <p>
 * Description: 数据字典明细与组织的映射服务
 * </p>
 * 
 */
public interface DictItemOrgMappingService {

    /**
     * <p>
     * Description: 创建租户时，绑定字典
     * </p>
     * 
     * @param organizationExtendVo 创建租户
     * @param menuId
     * @return OrganizationExtendVo
     */
    public OrganizationExtendVo createAndBindDictItem(OrganizationExtendVo organizationExtendVo,String menuId);

	/**
     * <p>Description: 更改租户时，绑定字典</p>
     * @param organizationExtendVo
     * @param menuId
     * @return OrganizationExtendVo
     */
	public OrganizationExtendVo updateAndBindDictItem(OrganizationExtendVo organizationExtendVo, String menuId);

	/**
     * <p>Description: 创建组织时，绑定字典</p>
     * @param parentCode
     * @param code
     */
	void bindOrgDictItem(String parentCode, String code);
	
	/** 
	* @Description: 待关联的组织列表
	* @param orgName
	* @param pageable
	* @return Page<OrganizationVo>
	*/ 
	public Page<OrganizationVo> queryPage(String orgName, Pageable pageable);
	
	/** 
	* @Description: 组织列表
	* @param orgName
	* @param orgCode
	* @return List<OrganizationVo>
	*/ 
	public List<OrganizationVo> findOrgByConditions(String orgName,String orgCode);
	/**
     * <p>Description: 根据传入的条件查询</p>
     * @param condition
     * @return Page<DictItemOrgMappingQueryVo>
     */
	public Page<DictItemOrgMappingQueryVo> findByConditions(String condition,String orgName,String dictItemName,String dictValue,Integer tstatus, Pageable pageable);

	/** 
	* @Description: 查看详情
	* @param id
	* @return JSONObject
	*/ 
	public JSONObject findDetailByCode(String id);
}
