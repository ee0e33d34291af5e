/*
 * Declares a Spring Cloud OpenFeign client that this service uses to call the region endpoints of
 * the user application over HTTP. Each method maps to one GET, POST or PATCH request under the
 * region path and returns the remote ResponseModel to the caller. Requests carry query parameters
 * bound by their @RequestParam names, except create, which sends the region object as the JSON
 * body. The interface holds no state, so its calls can be made in any order.
 */
package com.torvevio.platform.user.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.user.common.vo.AdministrativeRegionVo;
import com.torvevio.platform.user.service.feign.fallback.AdministrativeRegionFeignClientFallback;

import io.swagger.annotations.ApiParam;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The target host comes from the user.application.name property rather than a fixed address. Every
 * method path is appended to the region prefix, so findByCode requests
 * /v1/nebula/regions/findByCode?code=... on that service. The qualifier lets injection points
 * choose this bean among the other clients that share the same service name. The fallback class
 * replaces the remote call when fallback support is enabled and the request fails.
 */
@FeignClient(qualifier = "AdministrativeRegionFeignClient",
	name = "${user.application.name}",
	path = "/v1/nebula/regions",
	fallback = AdministrativeRegionFeignClientFallback.class,
	configuration = FeignRequestInterceptor.class
)
public interface AdministrativeRegionFeignClient {

	/**
	 * 新增区域
	 *
	 * @param region
	 * @return
	 */
	@PostMapping(value = "")
	ResponseModel create(@RequestBody AdministrativeRegionVo region);

	/**
	 * 查询行政区域详情
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/findDetailsById")
	ResponseModel findDetailsById(@RequestParam(value = "id") String id);

	/**
	 * 组合条件查询行政区域
	 * @param regionName
	 * @param regionCode
	 * @param longitude
	 * @param latitude
	 * @return
	 */
	@GetMapping(value = "/findByConditions")
	ResponseModel findByConditions(@RequestParam(name = "regionName") String regionName,
									   @RequestParam(name = "regionCode") String regionCode,
									   @RequestParam(name = "longitude") String longitude,
									   @RequestParam(name = "latitude") String latitude);

	/**
	 * 通过层级查询行政区域
	 *
	 * @param regionLevel
	 * @return
	 */
	@GetMapping(value = "/findByRegionLevel")
	ResponseModel findByRegionLevel(@RequestParam(name = "regionLevel") @ApiParam("查询条件") Integer regionLevel);
	/**
	 * 通过行政区域id查询详情
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "/findById")
	ResponseModel findById(@RequestParam(name = "id") String id);

	/**
	 * 通过组织或组织id查询行政区域关系表中的数据
	 * @param orgId
	 * @return
	 */
	@GetMapping(value = "findByOrgId")
	ResponseModel findByOrgId(@RequestParam(name = "orgId") String orgId);

	/**
	 * 通过父行政区域id查询行政区域
	 *
	 * @param parentId
	 * @return
	 */
	@GetMapping(value = "findByParent")
	ResponseModel findByParent(@RequestParam(name = "parentId") String parentId);

	/**
	 * 通过code查询行政区域
	 *
	 * @param code
	 * @return
	 */
	@GetMapping(value = "findByCode")
	ResponseModel findByCode(@RequestParam(name = "code") String code);

	/**
	 * 服务的组织层级关系化 组织层级匹配
	 * @param level
	 * @return
	 */
	@PatchMapping(value = "updateOrgMappingLevel")
	ResponseModel updateOrgMappingLevel(@RequestParam(name = "level") Integer level);

	/**
	 * 服务的组织层级关系化 获取组织层级匹配数据
	 *
	 * @return
	 */
	@GetMapping(value = "findOrgMappingLevel")
	ResponseModel findOrgMappingLevel();
}
