/*
 * Exposes HTTP create, update and lookup endpoints for data view filter records under
 * /v1/dataViewFilters, handing each request body or query parameter to the injected
 * DataViewFilterService. Each handler calls one service method, wraps the entity or list with the
 * inherited buildHttpReslutW, and on any exception logs it and returns the result of
 * buildHttpReslutForException. Filters can be looked up by their data view or by their structure
 * field, and the names passed to buildHttpReslutW match the lookup key used: "dataView", "field",
 * or both for the detail lookup. The only state is the static logger and the service reference.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.DataViewFilterEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.DataViewFilterService;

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
 * 数据视图过滤条件相关的http接口
 * @see com.torvevio.platform.formengine.entity.DataViewFilterEntity
 **/
@RestController
@RequestMapping(value = "/v1/dataViewFilters")
public class DataViewFilterController extends BaseController {

	/**
	 * Shared by all five handlers to record each failure with its message and stack trace before
	 * it is turned into a response.
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(DataViewFilterController.class);

	/**
	 * Set by Spring field injection; if the controller were built outside the container, every
	 * handler would throw a NullPointerException and return an error response.
	 */
	@Autowired
	private DataViewFilterService dataViewFilterEntityService;

	@ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewFilterEntity中的基本信息以外，还可以对dataViewFilterEntity"
			+ "中属于OneToMany关联的明细信息一同进行创建" + "注意：创建操作传入的dataViewFilterEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PostMapping(value = "")
	public ResponseModel create(
			@RequestBody @ApiParam(name = "dataViewFilterEntity", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewFilterEntity中的基本信息以外，"
					+ "还可以对dataViewFilterEntity中属于OneToMany关联的明细信息一同进行创建" + "注意：创建操作传入的dataViewFilterEntityJSON对象，其主键信息不能有值，"
					+ "服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewFilterEntity dataViewFilterEntity) {
		try {
			// As in the field controller, false is always passed as the second argument, and the
			// body is forwarded unchanged.
			DataViewFilterEntity current = dataViewFilterEntityService.create(dataViewFilterEntity, false);
			return this.buildHttpReslutW(current);
		}
		catch (Exception e) {
			// Catching Exception keeps any service or persistence failure inside the handler, so
			// the client always gets a ResponseModel, either success or exception.
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，"
			+ "而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewFilterEntityJSON对象，"
			+ "其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping(value = "")
	public ResponseModel update(
			@RequestBody @ApiParam(name = "dataViewFilterEntity", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，" + "包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，"
					+ "虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewFilterEntityJSON对象，" + "其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewFilterEntity dataViewFilterEntity) {
		try {
			// Checks on the primary key are left to the service; a failure there ends in the catch
			// block below.
			DataViewFilterEntity current = dataViewFilterEntityService.update(dataViewFilterEntity);
			return this.buildHttpReslutW(current);
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "按照对应的视图查询DataViewFilterEntity")
	@RequestMapping(value = "/findByDataView", method = RequestMethod.GET)
	public ResponseModel findByDataView(@RequestParam(value = "dataViewId") @ApiParam(value = "对应的视图") String dataViewId) {
		try {
			// The required dataViewId parameter must be present or Spring rejects the request
			// before this code runs.
			List<DataViewFilterEntity> result = dataViewFilterEntityService.findByDataView(dataViewId);
			return this.buildHttpReslutW(result, "dataView");
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "按照结构字段查询DataViewFilterEntity")
	@RequestMapping(value = "/findByField", method = RequestMethod.GET)
	public ResponseModel findByField(@RequestParam(value = "fieldId") @ApiParam(value = "结构字段") String fieldId) {
		try {
			// Same pattern as findByDataView, keyed by fieldId, with "field" passed to the
			// response builder in place of "dataView".
			List<DataViewFilterEntity> result = dataViewFilterEntityService.findByField(fieldId);
			return this.buildHttpReslutW(result, "field");
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
	public ResponseModel findDetailsById(@RequestParam(value = "id") @ApiParam(value = "主键") String id) {
		try {
			DataViewFilterEntity result = dataViewFilterEntityService.findDetailsById(id);
			// The detail lookup passes both names, "dataView" and "field", covering the two
			// associations that the list lookups pass one at a time.
			return this.buildHttpReslutW(result, "dataView", "field");
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			// A missing id, for example, still returns a response here unless the service throws,
			// because no null check is made in this handler.
			return this.buildHttpReslutForException(e);
		}
	}
}
