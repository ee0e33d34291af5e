/*
 * REST endpoints under /v1/kuiper/remoteServiceAddress that page, test, create, update, enable and
 * disable remote call source addresses. Each handler passes its request parameters unchanged to
 * the injected RemoteServiceAddressService. It wraps the returned page or entity with
 * buildHttpResultW and an empty property-name array. Any exception from the service is logged with
 * its stack trace and converted by buildHttpResultForException, so failures reach the client as a
 * ResponseModel instead of escaping to the framework. Create and update share the empty path and
 * differ only by HTTP method, POST versus PATCH.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.RemoteServiceAddressEntity;
import com.torvevio.platform.kuiper.starter.service.RemoteServiceAddressService;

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
 * 远端调用源地址Controller
 *
 */
@RestController
@RequestMapping("/v1/kuiper/remoteServiceAddress")
public class RemoteServiceAddressController extends BaseController {
	/**
	 * One logger shared by every handler, used only in the catch blocks to record the exception
	 * message together with its stack trace.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteServiceAddressController.class);

	/**
	 * Field-injected by Spring; it is the controller's only collaborator, and every endpoint hands
	 * all its work to it.
	 */
	@Autowired
	private RemoteServiceAddressService remoteServiceAddressService;

	/**
	 * Both filters are optional, so a missing code or alias reaches the service as null; pageable
	 * is passed through without change.
	 */
	@ApiOperation(value = "分页查询，根据编号，别名")
	@RequestMapping(value = "/queryPage", method = RequestMethod.GET)
	public ResponseModel queryPage(
			@RequestParam(required = false)
			@ApiParam("编号code") 
			String code,
			@RequestParam(required = false)
			@ApiParam("别名alias")
			String alias,
			Pageable pageable) {
		// Catching Exception here keeps any service failure inside this method, so the caller
		// still gets a ResponseModel.
		try {
			Page<RemoteServiceAddressEntity> page = remoteServiceAddressService.queryPage(code, alias, pageable);
			// An empty array passes no property names to buildHttpResultW.
			return buildHttpResultW(page, new String[0]);
		} catch (Exception e) {
			RemoteServiceAddressController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * Connection test. The entity and testJson strings are both required, and success is signalled
	 * only by the service returning without throwing, so the success response carries no data.
	 */
	@ApiOperation(value = "测试连接一个新的远端调用源地址")
	@RequestMapping(value = "/valid", method = RequestMethod.POST)
	public ResponseModel valid(
			@ApiParam(name = "entity", value = "指定远端调用源地址基本信息") 
			@RequestParam(name = "entity")
			String entity, 
			@ApiParam(name = "testJson", value = "测试远端数据源测试数据")
			@RequestParam(name = "testJson")
			String testJson) {
		try {
			remoteServiceAddressService.valid(entity, testJson);
			return buildHttpResult();
		} catch (Exception e) {
			RemoteServiceAddressController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * Takes the same two required strings as the test endpoint and returns whatever entity the
	 * service creates from them.
	 */
	@ApiOperation(value = "创建一个新的远端调用源地址")
	@RequestMapping(value = "", method = RequestMethod.POST)
	public ResponseModel create(
			@ApiParam(name = "entity", value = "指定远端调用源地址基本信息") 
			@RequestParam(name = "entity")
			String entity, 
			@ApiParam(name = "testJson", value = "新增远端数据源测试数据")
			@RequestParam(name = "testJson")
			String testJson) {
		try {
			RemoteServiceAddressEntity remoteServiceAddressEntity = remoteServiceAddressService.create(entity, testJson);
			return buildHttpResultW(remoteServiceAddressEntity, new String[0]);
		} catch (Exception e) {
			RemoteServiceAddressController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * Shares the empty path with create, so Spring can route between them only by HTTP method;
	 * PATCH here and POST there must stay different for both to be reachable.
	 */
	@ApiOperation(value = "更新一个新的远端调用源地址")
	@RequestMapping(value = "", method = RequestMethod.PATCH)
	public ResponseModel update(
			@ApiParam(name = "entity", value = "指定远端调用源地址基本信息") 
			@RequestParam(name = "entity")
			String entity, 
			@ApiParam(name = "testJson", value = "新增远端数据源测试数据")
			@RequestParam(name = "testJson")
			String testJson) {
		try {
			RemoteServiceAddressEntity remoteServiceAddressEntity = remoteServiceAddressService.update(entity, testJson);
			return buildHttpResultW(remoteServiceAddressEntity, new String[0]);
		} catch (Exception e) {
			RemoteServiceAddressController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * Takes only the record id and returns whatever entity the service hands back after enabling
	 * it.
	 */
	@ApiOperation(value = "启用远端调用源")
	@RequestMapping(value = "/enable", method = RequestMethod.POST)
	public ResponseModel enable(@RequestParam(name = "id") @ApiParam("id")String id) {
		try {
			RemoteServiceAddressEntity entity = this.remoteServiceAddressService.enable(id);
			return buildHttpResultW(entity, new String[0]);
		} catch (Exception e) {
			RemoteServiceAddressController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * Mirrors enable with the same required id, calling the service's disable method instead.
	 */
	@ApiOperation(value = "禁用远端调用源")
	@RequestMapping(value = "/disable", method = RequestMethod.POST)
	public ResponseModel disable(@RequestParam(name = "id") @ApiParam("id")String id) {
		try {
			RemoteServiceAddressEntity entity = this.remoteServiceAddressService.disable(id);
			return buildHttpResultW(entity, new String[0]);
		} catch (Exception e) {
			RemoteServiceAddressController.LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
