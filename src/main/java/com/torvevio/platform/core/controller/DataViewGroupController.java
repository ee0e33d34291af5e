/*
 * Serves data view groups over HTTP under /v1/kuiper/dataViewGroups. Each handler passes its
 * request body or query parameters straight to the injected DataViewGroupService. It then wraps
 * the result with the response builders inherited from BaseController. The controller keeps no
 * state of its own beyond the service, so the endpoints may be called in any order. Every handler
 * catches any Exception, logs it, and returns an error response instead of letting the exception
 * reach Spring.
 */
package com.torvevio.platform.core.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.DataViewGroupEntity;
import com.torvevio.platform.core.service.dataview.DataViewGroupService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据视图分组 Controller
 *
 */
@RestController
@RequestMapping("/v1/kuiper/dataViewGroups")
public class DataViewGroupController extends BaseController {

	/**
	 * 日志
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DataViewGroupController.class);

	/**
	 * Spring injects this service by field, and every handler here delegates its work to it.
	 */
	@Autowired
	private DataViewGroupService dataViewGroupEntityService;

	@ApiOperation("相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewGroupEntity中的基本信息以外，还可以对dataViewGroupEntity中属于OneToMany关联的明细信息一同进行创建注意：创建操作传入的dataViewGroupEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PostMapping("")
	public ResponseModel create(@RequestBody @ApiParam(name = "dataViewGroupEntity", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewGroupEntity中的基本信息以外，还可以对dataViewGroupEntity中属于OneToMany关联的明细信息一同进行创建注意：创建操作传入的dataViewGroupEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewGroupEntity dataViewGroupEntity) {
		try {
			// The second argument to create is false. The entity returned by the service, not the
			// request body, is what gets serialized, so values the service assigns appear in the
			// response.
			DataViewGroupEntity current = dataViewGroupEntityService.create(dataViewGroupEntity, false);
			return buildHttpReslutW(current);
		} catch (Exception e) {
			// The message and stack trace are logged before the error response is built, so the
			// full trace stays in the server log.
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation("相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewGroupEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping("")
	public ResponseModel update(@RequestBody @ApiParam(name = "dataViewGroupEntity", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewGroupEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewGroupEntity dataViewGroupEntity) {
		try {
			// Which fields change, and what happens when the id is missing or unknown, is decided
			// inside the service's update call.
			DataViewGroupEntity current = dataViewGroupEntityService.update(dataViewGroupEntity);
			return buildHttpReslutW(current);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation("按照数据源id查询DataViewGroupEntity")
	@RequestMapping(value = "/findByDataSource", method = RequestMethod.GET)
	public ResponseModel findByDataSource(@RequestParam("dataSourceId") @ApiParam("数据源id") String dataSourceId) {
		try {
			List<DataViewGroupEntity> result = dataViewGroupEntityService.findByDataSource(dataSourceId);
			// The array passes the property name dataSource to the response builder along with the
			// list. The details variant below passes an empty array instead.
			return buildHttpReslutW(result, new String[] { "dataSource" });
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}
	@ApiOperation("按照数据源id查询DataViewGroupEntity详情")
	@RequestMapping(value = "/findDetailsByDataSource", method = RequestMethod.GET)
	public ResponseModel findDetailsByDataSource(@RequestParam(required = false) @ApiParam("数据源id") String dataSourceId) {
		try {
			// The service returns plain JSONObject rows rather than entities, and they are wrapped
			// with no property names.
			List<JSONObject> result = dataViewGroupEntityService.findDetailsByDataSource(dataSourceId);
			return buildHttpReslutW(result, new String[0]);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation("按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
	public ResponseModel findDetailsById(
			@RequestParam(value = "id") @ApiParam(value = "主键") String id) {
		try {
			DataViewGroupEntity result = dataViewGroupEntityService.findDetailsById(id);
			// dataSource is passed as a single property name, the same one findByDataSource passes
			// inside an array.
			return buildHttpReslutW(result, "dataSource");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	/**
	 * Both ids arrive as required query parameters on a PATCH request, and the service performs
	 * the move.
	 */
	@ApiOperation("将某视图移动至新的分组下")
	@RequestMapping(value = "/moveGroup", method = RequestMethod.PATCH)
	public ResponseModel moveGroup(@RequestParam(value = "dataViewId") @ApiParam("数据视图ID") String dataViewId,
			@RequestParam(value = "dataViewGroupId") @ApiParam("移至分组ID") String dataViewGroupId) {
		try {
			this.dataViewGroupEntityService.moveGroup(dataViewId, dataViewGroupId);
			// A successful move has no payload, so the response is built with the no-argument
			// builder.
			return buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}
}
