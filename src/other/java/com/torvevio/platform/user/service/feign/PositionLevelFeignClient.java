/*
 * Declares the OpenFeign client for the position-level endpoints of the user application. It
 * covers paged lookup by name or code, lookups by code or id, listing all levels, creating and
 * updating from a PositionLevelVo body, and batch enable, disable and delete. The three batch
 * methods send the id array as the JSON request body over PATCH. The single-value lookups use
 * query parameters instead.
 */
package com.torvevio.platform.user.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.user.common.vo.PositionLevelVo;
import com.torvevio.platform.user.service.feign.fallback.PositionLevelFeignClientFallback;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The service is located through the user.application.name property, and all method paths sit
 * under the positionLevel prefix. The qualifier separates this bean from the other clients that
 * target the same service. The fallback class is used in place of the remote call when fallback
 * support is enabled and the request fails.
 */
@FeignClient(qualifier = "PositionLevelFeignClient",
	name = "${user.application.name}",
	path = "/v1/nebula/positionLevel",
	fallback = PositionLevelFeignClientFallback.class,
	configuration = FeignRequestInterceptor.class
)
public interface PositionLevelFeignClient {
	/**
	 * 通过层级编码or名称查询层级
	 *
	 * @param name
	 * @param code
	 * @param page
	 * @param size
	 * @return
	 */
	@GetMapping(value = "/findByConditions")
	ResponseModel findByConditions(@RequestParam(name = "name") String name, @RequestParam(name = "code") String code,
								   @RequestParam(name = "page") Integer page, @RequestParam(name = "size") Integer size);

	/**
	 * 新增岗位层级
	 *
	 * @param positionLevel
	 * @return
	 */
	@PostMapping(value = "")
	ResponseModel create(@RequestBody PositionLevelVo positionLevel);

	/**
	 * 修改岗位层级
	 *
	 * @param positionLevel
	 * @return
	 */
	@PatchMapping(value = "update")
	ResponseModel update(@RequestBody PositionLevelVo positionLevel);

	/**
	 * 数组形式禁用多个岗位层级
	 *
	 * @param ids
	 * @return
	 */
	@PatchMapping(value = "disableByIds")
	ResponseModel disableByIds(@RequestBody String[] ids);

	/**
	 * 根据id数组批量启用岗位层级
	 *
	 * @param ids
	 * @return
	 */
	@PatchMapping(value = "enableByIds")
	ResponseModel enableByIds(@RequestBody String[] ids);

	/**
	 * 数组形式批量删除岗位层级
	 *
	 * @param ids
	 * @return
	 */
	@PatchMapping(value = "deleteByIds")
	ResponseModel deleteByIds(@RequestBody String[] ids);

	/**
	 * 通过岗位层级编码查询层级
	 *
	 * @param code
	 * @return
	 */
	@GetMapping(value = "findByCode")
	ResponseModel findByCode(@RequestParam(name = "code") String code);


	/**
	 * 通过岗位层级id查询层级
	 *
	 * @param id
	 * @return
	 */
	@GetMapping(value = "findById")
	ResponseModel findById(@RequestParam(name = "id") String id);

	/**
	 * 查询所有岗位层级
	 *
	 * @return
	 */
	@GetMapping(value = "findAll")
	ResponseModel findAll();
}
