/*
 * Exposes REST endpoints under /v1/formengine/dynamicInstatnces that read, save and update form
 * instance data held as fastjson JSONObject values. Every handler passes its single input straight
 * to DynamicInstanceService and wraps the outcome with builders inherited from BaseController. On
 * any exception it logs the error and returns the response from buildHttpReslutForException. The
 * two read endpoints differ only in which service lookup they call.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.DynamicInstanceService;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 动态表单实例接口管理控制器
 */
@RestController
@RequestMapping(value = "/v1/formengine/dynamicInstatnces")
public class DynamicInstanceController extends BaseController {

	/**
	 * Shared by all four handlers to log caught exceptions with their stack traces.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicInstanceController.class);

	/**
	 * Does all of this controller's work; the controller holds nothing else between requests.
	 */
	@Autowired
	private DynamicInstanceService dynamicInstanceService;

	/**
	 * formInstanceId is a required query parameter, so Spring rejects a request without it before
	 * this method runs.
	 */
	@ApiOperation(value = "获取实例基本信息，不对任何关联信息进行查询")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "formInstanceId", value="指定的实例id", required=true)
	})
	@RequestMapping(value = "/findByFormInstanceId", method = RequestMethod.GET)
	public ResponseModel findByFormInstanceId(
			@RequestParam(name = "formInstanceId") String formInstanceId) {
		try {
			JSONObject json = this.dynamicInstanceService.findByFormInstanceId(formInstanceId);
			// The looked-up JSONObject is returned through the two-argument buildHttpReslutW; save
			// and update, by contrast, return no data.
			return buildHttpReslutW(json, "");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = " 根据实例ID信息，获取实例的详情，包含所有可能的关联信息")
	@ApiImplicitParams({
			@ApiImplicitParam(name = "formInstanceId", value="指定的实例id", required=true)
	})
	@RequestMapping(value = "/findDetailsByFormInstanceId", method = RequestMethod.GET)
	public ResponseModel findDetailsByFormInstanceId(
			@RequestParam(name = "formInstanceId") String formInstanceId) {
		try {
			JSONObject json = this.dynamicInstanceService.findDetailsByFormInstanceId(formInstanceId);
			return buildHttpReslutW(json, "");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * The JSON body is not checked here, so any rejection of its content comes from the service
	 * and is reported through the catch block.
	 */
	@ApiOperation(value = "保存表单模板信息业务数据")
	@RequestMapping(value = "/save", method = RequestMethod.POST)
	public ResponseModel save(
			@RequestBody @ApiParam(name = "templateData", value = "表单模板业务数据信息") JSONObject jsonObject) {
		try {
			this.dynamicInstanceService.save(jsonObject);
			return buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * Follows the same flow as save but uses PATCH and the service's update method; the response
	 * reports only the outcome, with no data.
	 */
	@ApiOperation(value = "更新表单模板信息业务数据")
	@RequestMapping(value = "/update", method = RequestMethod.PATCH)
	public ResponseModel update(
			@RequestBody @ApiParam(name = "templateData", value = "表单模板业务数据信息") JSONObject jsonObject) {
		try {
			this.dynamicInstanceService.update(jsonObject);
			return buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
}
