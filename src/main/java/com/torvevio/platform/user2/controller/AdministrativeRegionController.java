/*
 * Handles the write side of administrative regions under /v1/user/regions: a POST that creates a
 * region from a JSON body and a POST to /init. AdministrativeRegionVoController shares the same
 * base path and serves the GET requests. Each handler delegates to AdministrativeRegionService and
 * catches RuntimeException, logs it with its stack trace, and returns an error response built by
 * the base controller instead of letting it propagate.
 */
package com.torvevio.platform.user2.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user2.entity.AdministrativeRegionEntity;
import com.torvevio.platform.user2.service.region.AdministrativeRegionService;

import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Title: AdministrativeRegionController</p>
 * <p>Description: AdministrativeRegionController 用户行政区域子系统Controller</p>
 */
@RestController("User2AdministrativeRegionController")
@RequestMapping("/v1/user/regions")
public class AdministrativeRegionController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(AdministrativeRegionController.class);

	@Autowired
	private AdministrativeRegionService administrativeRegionService;

	/**
	 * 新增行政区域
	 * 
	 * @param region
	 *            行政区域对象
	 * @return 业务处理完毕后返回的JSON对象
	 */
	@PostMapping
	@ApiOperation(value = "新增行政区域")
	public ResponseModel create(@RequestBody AdministrativeRegionEntity region) {
		try {
			// The response carries the entity the service returns, not the request body that was
			// posted.
			AdministrativeRegionEntity dbRegion = this.administrativeRegionService.create(region);
			// The extra "parent" argument is passed to buildHttpResultW together with the stored
			// entity.
			return super.buildHttpResultW(dbRegion, "parent");
		} catch (RuntimeException e) {
			// Logging happens before the error response is built, so the stack trace is kept even
			// though the client only sees the converted result.
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 初始化行政区域
	 * 
	 * @return 业务处理完毕后返回的JSON对象
	 */
	@PostMapping(value = "init")
	@ApiOperation(value = "初始化行政区域")
	public ResponseModel init() {
		try {
			// init takes no input and returns nothing, so any outcome other than an exception is
			// reported as plain success.
			this.administrativeRegionService.init();
			// Success response with no payload.
			return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}
}
