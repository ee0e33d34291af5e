/*
 * Handles the read side of administrative regions, mapping GET requests under /v1/user/regions,
 * the same base path whose POST requests AdministrativeRegionController handles. findByConditions
 * binds query parameters into an AdministrativeRegionConditionDto and returns the matching region
 * VOs. findTree takes no input and returns the full structure. Both methods pass their list to the
 * base controller's buildHttpResult. Both turn any RuntimeException into a logged error response.
 */
package com.torvevio.platform.user2.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user2.sdk.dto.AdministrativeRegionConditionDto;
import com.torvevio.platform.user2.sdk.service.region.AdministrativeRegionVoService;
import com.torvevio.platform.user2.sdk.vo.AdministrativeRegionVo;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 * Title: AdministrativeRegionVoController
 * </p>
 * <p>
 * Description: AdministrativeRegionVoController 行政区域_VO服务Controller
 * </p>
 * 
 */
@RestController
@RequestMapping("/v1/user/regions")
public class AdministrativeRegionVoController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(AdministrativeRegionVoController.class);

	@Autowired
	private AdministrativeRegionVoService administrativeRegionVoService;

	/**
	 * findByConditions
	 * 
	 * @param conditions
	 *            AdministrativeRegionConditionDto
	 * @return ResponseModel
	 */
	@ApiOperation(value = "不带任何条件则一定为查询所有顶级区域,此方法返回的是一个以为列表，（且关联相关组织机构信息）")
	@GetMapping(value = "/findByConditions")
	public ResponseModel findByConditions(AdministrativeRegionConditionDto conditions) {
		try {
			// The DTO has no @RequestBody, so Spring builds it from query parameters. It is
			// created even when no parameters are sent, leaving its fields unset, which is the
			// case the API note describes.
			List<AdministrativeRegionVo> result = this.administrativeRegionVoService.findByConditions(conditions);
			// Unlike the entity endpoints, which use buildHttpResultW, this list goes through
			// plain buildHttpResult.
			return super.buildHttpResult(result);
		} catch (RuntimeException e) {
			// The full exception is logged here; the client only receives what
			// buildHttpResultForException makes of it.
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * findTree
	 * 
	 * @return ResponseModel
	 */
	@ApiOperation(value = "查询整个树结构")
	@GetMapping(value = "/findTree")
	public ResponseModel findTree() {
		try {
			// No parameters are read, so every call asks the service for the same whole tree.
			List<AdministrativeRegionVo> result = this.administrativeRegionVoService.findTree();
			// The returned list is wrapped as is; an empty list is still a success response.
			return super.buildHttpResult(result);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}


}
