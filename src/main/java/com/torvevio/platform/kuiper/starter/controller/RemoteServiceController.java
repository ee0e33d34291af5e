/*
 * REST endpoints under /v1/kuiper/remoteService that test, execute, create, update, disable, page
 * and import remote call services, and fetch one as JSON. Each handler makes one call on the
 * injected RemoteServiceService and wraps the result with buildHttpResultW and an empty
 * property-name array. On any exception it logs the exception and returns
 * buildHttpResultForException instead. The entity, paramJson and jsonStr parameters arrive as raw
 * strings, so any parsing is left to the service. Test and execute take different inputs: test
 * takes a full entity string, while execute takes the id of a stored service.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.RemoteServiceEntity;
import com.torvevio.platform.kuiper.starter.service.RemoteServiceService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 远端调用服务Controller
 *
 */
@RestController
@RequestMapping("/v1/kuiper/remoteService")
public class RemoteServiceController extends BaseController {
	/**
	 * Shared by all handlers to record the message and stack trace of a caught exception before
	 * the error response is built.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteServiceController.class);

	/**
	 * Field-injected by Spring; the controller keeps no other state, so every endpoint's behaviour
	 * comes from this service.
	 */
	@Autowired
	private RemoteServiceService remoteServiceService;
	
	/**
	 * Unlike the address controller's test endpoint, this one returns the JSON the service
	 * produces, so the caller sees the result of the test call rather than an empty success.
	 */
	@ApiOperation(value = "测试一个新的远端调用源地址")
	@RequestMapping(value = "/valid", method = RequestMethod.POST)
	public ResponseModel valid(
			@ApiParam(name = "entity", value = "指定远端调用服务基本信息") 
			@RequestParam(name = "entity")
			String entity, 
			@ApiParam(name = "paramJson", value = "测试远端调用服务参数结构")
			@RequestParam(name = "paramJson")
			String paramJson) {
		try {
			JSON resultJSON = remoteServiceService.valid(entity, paramJson);
			return buildHttpResultW(resultJSON, new String[0]);
		} catch (Exception e) {
			RemoteServiceController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * Runs the stored service chosen by remoteServiceId with paramJson as its input. Both
	 * parameters are required, and the service's JSON result becomes the response data.
	 */
	@ApiOperation(value = "执行一个远端调用服务")
	@RequestMapping(value = "/execute", method = RequestMethod.POST)
	public ResponseModel execute(
			@ApiParam(name = "remoteServiceId", value = "指定远端调用服务id") 
			@RequestParam(name = "remoteServiceId")
			String remoteServiceId, 
			@ApiParam(name = "paramJson", value = "执行远端调用服务参数结构")
			@RequestParam(name = "paramJson")
			String paramJson) {
		try {
			JSON resultJSON = remoteServiceService.execute(remoteServiceId, paramJson);
			return buildHttpResultW(resultJSON, new String[0]);
		} catch (Exception e) {
			RemoteServiceController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * Creates a service record from the two required strings and returns the RemoteServiceEntity
	 * the service builds.
	 */
	@ApiOperation(value = "创建一个新的远端调用源地址")
	@RequestMapping(value = "", method = RequestMethod.POST)
	public ResponseModel create(
			@ApiParam(name = "entity", value = "指定远端调用服务基本信息") 
			@RequestParam(name = "entity")
			String entity, 
			@ApiParam(name = "paramJson", value = "新增远端调用服务参数结构")
			@RequestParam(name = "paramJson")
			String paramJson) {
		try {
			RemoteServiceEntity remoteServiceAddressEntity = remoteServiceService.create(entity, paramJson);
			return buildHttpResultW(remoteServiceAddressEntity, new String[0]);
		} catch (Exception e) {
			RemoteServiceController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * Update is mapped as POST on /update, not as PATCH on the root path as in the address
	 * controller, so clients must call this path.
	 */
	@ApiOperation(value = "更新一个新的远端调用源地址")
	@RequestMapping(value = "/update", method = RequestMethod.POST)
	public ResponseModel update(
			@ApiParam(name = "entity", value = "指定远端调用服务基本信息") 
			@RequestParam(name = "entity")
			String entity, 
			@ApiParam(name = "paramJson", value = "更新远端调用服务参数结构")
			@RequestParam(name = "paramJson")
			String paramJson) {
		try {
			RemoteServiceEntity remoteServiceAddressEntity = remoteServiceService.update(entity, paramJson);
			return buildHttpResultW(remoteServiceAddressEntity, new String[0]);
		} catch (Exception e) {
			RemoteServiceController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * Disables the service with the given id and returns the entity the service hands back.
	 */
	@ApiOperation(value = "禁用用远端调用服务")
	@RequestMapping(value = "/disable", method = RequestMethod.POST)
	public ResponseModel disable(@RequestParam(name = "id") @ApiParam("id")String id) {
		try {
			RemoteServiceEntity entity = this.remoteServiceService.disable(id);
			return buildHttpResultW(entity, new String[0]);
		} catch (Exception e) {
			RemoteServiceController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	@ApiOperation(value = "分页查询，根据编号，别名")
	@RequestMapping(value = "/queryPage", method = RequestMethod.GET)
	public ResponseModel queryPage(
			@RequestParam("remoteServiceType")
			@ApiParam("remoteServiceType")
			Integer remoteServiceType,
			@RequestParam("addressCode")
			@ApiParam("addressCode")
			String addressCode,
			@RequestParam("addressAlias")
			@ApiParam("addressAlias")
			String addressAlias,
			@RequestParam("requestMethod")
			@ApiParam("requestMethod")
			String requestMethod,
			Pageable pageable) {
		try {
			Page<RemoteServiceEntity> page = remoteServiceService.queryPage(remoteServiceType, addressCode, addressAlias, requestMethod, pageable);
			return buildHttpResultW(page, new String[0]);
		} catch (Exception e) {
			RemoteServiceController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * GET keyed by templateEntityId; returns the JSONArray the service builds for that template.
	 */
	@ApiOperation(value = "导入模板")
	@RequestMapping(value = "/importTemplate", method = RequestMethod.GET)
	public ResponseModel importTemplate(
			@RequestParam(name = "templateEntityId")
			@ApiParam("templateEntityId")
			String templateEntityId) {
		try {
			JSONArray templateJsonArray = remoteServiceService.importTemplate(templateEntityId);
			return buildHttpResultW(templateJsonArray, new String[0]);
		} catch (Exception e) {
			RemoteServiceController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * POST with a raw JSON string, answered with the JSONArray the service derives from it. It has
	 * the same operation label as importTemplate, so the Swagger listing shows two entries with
	 * one title.
	 */
	@ApiOperation(value = "导入模板")
	@RequestMapping(value = "/importJson", method = RequestMethod.POST)
	public ResponseModel importJson(
			@RequestParam(name = "jsonStr")
			@ApiParam("jsonStr")
			String jsonStr) {
		try {
			JSONArray jsonArray = remoteServiceService.importJson(jsonStr);
			return buildHttpResultW(jsonArray, new String[0]);
		} catch (Exception e) {
			RemoteServiceController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * The /getJsonById endpoint calls the service's findJsonById and returns a String. The
	 * /getExecuteJsonById endpoint below calls the service's getJsonById and returns a JSON
	 * object. Keep these crossed names in mind when tracing either endpoint.
	 */
	@ApiOperation(value = "获取json格式")
	@RequestMapping(value = "/getJsonById", method = RequestMethod.GET)
	public ResponseModel getJsonById(
			@RequestParam(name = "remoteServiceId")
			@ApiParam("remoteServiceId")
			String remoteServiceId) {
		try {
			String json = remoteServiceService.findJsonById(remoteServiceId);
			return buildHttpResultW(json, new String[0]);
		} catch (Exception e) {
			RemoteServiceController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	@ApiOperation(value = "执行时候获取json格式")
	@RequestMapping(value = "/getExecuteJsonById", method = RequestMethod.GET)
	public ResponseModel getExecuteJsonById(
			@RequestParam(name = "remoteServiceId")
			@ApiParam("remoteServiceId")
			String remoteServiceId) {
		try {
			JSON json = remoteServiceService.getJsonById(remoteServiceId);
			return buildHttpResultW(json, new String[0]);
		} catch (Exception e) {
			RemoteServiceController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
