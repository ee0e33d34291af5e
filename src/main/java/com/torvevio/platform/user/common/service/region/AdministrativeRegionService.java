package com.torvevio.platform.user.common.service.region;

import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.user.common.vo.AdministrativeRegionVo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 行政区域相关服务接口
 */
public interface AdministrativeRegionService {

	/**
	 * 创建行政区域对象
	 * @param administrativeRegionVo 
	 * @return
	 */
	AdministrativeRegionVo create(AdministrativeRegionVo administrativeRegionVo);
	
	/**
	 * 根据ID初试化对象
	 * 
	 * @param id 区域ID
	 * @return 区域信息
	 */
	AdministrativeRegionVo findDetailsById(String id);
	
	/**
	 * 通过ID查询单个对象
	 * 
	 * @param id  区域ID
	 * @return 区域信息
	 */
	AdministrativeRegionVo findById(String id);
	
	/**
	 * 通过 动态参数查询行政区域
	 * @param conditions 需要解析对象
	 * @return List<AdministrativeRegionVo> 行政区域集合
	 */
	List<AdministrativeRegionVo> findByConditions(Map<String, Object> conditions);
	
	/**
	 * Overloads the Map-based findByConditions with an InvokeParams argument. A bare null argument
	 * matches both overloads and will not compile without a cast to pick one. findByRegionLevel
	 * and the organization mapping level methods take a level as a plain Integer, and the
	 * interface gives no range check.
	 */
	List<AdministrativeRegionVo> findByConditions(InvokeParams params);

	/**
	 * 根据父级节点或查询条件查询
	 * 
	 * @param params 查询条件
	 * @return 区域结构
	 */
    List<AdministrativeRegionVo> findByParentIdOrConditions(InvokeParams params);

    /**
     * 根据区域层级查询行政区域集合
     * @param regionLevel
     * @return
     */
   	Set<AdministrativeRegionVo> findByRegionLevel(Integer regionLevel);

	/**
	 * 根据隶属组织查询行政区域集合
	 * @param orgId 组织ID
	 * @return 行政区域对象集合
	 */
	List<AdministrativeRegionVo> findByOrgId(String orgId);

	/**
	 * 根据父级查询下级区域
	 * 
	 * @param parentId
	 * @return
	 */
	List<AdministrativeRegionVo> findByParent(String parentId);

	/**
	 * 根据地区编码查询
	 * 
	 * @param code
	 * @return
	 */
	AdministrativeRegionVo findByCode(String code);

	/**
	 * 更新组织关联地址的级别
	 * @param level
	 * @return
	 */
	Integer updateOrgMappingLevel(Integer level);

	/**
	 * 获取地址关联组织的级别
	 * @return
	 */
	Integer findOrgMappingLevel();
	
}
