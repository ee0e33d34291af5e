package com.torvevio.platform.user.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.user.common.vo.OrganizationExtendVo;
import com.torvevio.platform.user.service.feign.fallback.OrganizationExtendFeignClientFallback;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 组织机构信息扩展服务接口
 */
@FeignClient(qualifier = "OrganizationExtendFeignClient", name = "${user.application.name}", path = "/v1/nebula/organizationExtend", fallback = OrganizationExtendFeignClientFallback.class, configuration = FeignRequestInterceptor.class)
public interface OrganizationExtendFeignClient {
	/**
	 * 创建层级关联实体
	 * 
	 * @param organizationExtendVo
	 *            层级关联信息
	 * @return 持久化操作结果
	 */
	@PostMapping(value = "")
	public ResponseModel create(@RequestBody OrganizationExtendVo organizationExtendVo);

	/**
	 * 修改层级关联实体
	 * 
	 * @param organizationExtendVo
	 *            层级关联信息
	 * @return 持久化操作结果
	 */
	@PatchMapping(value = "")
	public ResponseModel update(@RequestBody OrganizationExtendVo organizationExtendVo);

	/**
	 * 根据组织机构实体查询组织机构详情信息
	 * 
	 * @param orgId
	 *            实体主键
	 * @return 实体VO
	 */
	@PatchMapping(value = "/findDetailByOrganization")
	public ResponseModel findDetailByOrganization(@RequestParam(name = "id") String orgId);

	/**
	 * 根据组织机构实体扩展ID删除组织机构
	 * 
	 * @param ids
	 *            扩展ID集合
	 */
	@DeleteMapping(value = "/deleteByIds")
	public ResponseModel deleteByIds(@RequestParam(name = "ids") String[] ids);

	/**
	 * 查询所有根节点
	 * 
	 * @return 返回所有根节点
	 */
	@PatchMapping(value = "/findByNullParent")
	public ResponseModel findByNullParent();

	/**
	 * 根据组织机构主键查询扩展信息详情
	 * 
	 * @param id
	 *            主键ID
	 * @return 实体VO
	 */
	@PatchMapping(value = "/findDetailsById")
	public ResponseModel findDetailsById(@RequestParam(name = "id") String id);

	/**
	 * 查询该组织机构的自关系及其后代关系
	 * 
	 * @param orgId
	 *            组织机构主键
	 * @return 实体集合VO
	 */
	@GetMapping(value = "findByOrgIdStruSelfAndDescendant")
	public ResponseModel findByOrgIdStruSelfAndDescendant(@RequestParam(name = "orgId") String orgId);

	/**
	 * 根据字典值的配置编码及字典值的名称查询定义为该值的组织机构
	 * 
	 * @param dictCode
	 *            字典表配置代码
	 * @param dictValue
	 *            字典值
	 * @return 实体集合VO
	 */
	@GetMapping(value = "findDetailsByDictCodeAndDictValue")
	public ResponseModel findDetailsByDictCodeAndDictValue(@RequestParam(name = "dictCode") String dictCode, @RequestParam(name = "dictValue") String dictValue);
}
