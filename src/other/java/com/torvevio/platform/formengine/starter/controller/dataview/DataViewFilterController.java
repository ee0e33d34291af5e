/*
 * Exposes HTTP endpoints under /v1/dataViewFilters that pass each request to the injected
 * DataViewFilterService and wrap what it returns with BaseController's response builders. Create
 * (POST) and update (PATCH) share the empty sub-path and take the entity as a JSON body. Three GET
 * lookups take one required query parameter each: by data view, by field, or by primary key. Every
 * handler calls the service inside a try and builds a ResponseModel from the result, or logs any
 * exception and builds a ResponseModel from that exception, so service failures return as a normal
 * response.
 */
package com.torvevio.platform.formengine.starter.controller.dataview;

import com.torvevio.platform.formengine.entity.DataViewFilterEntity;
import com.torvevio.platform.formengine.starter.controller.BaseController;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewFilterService;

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
 * DataViewFilter 控制层实现
 */
@RestController
@RequestMapping("/v1/dataViewFilters")
public class DataViewFilterController extends BaseController {
	/**
	 * Used only in the catch blocks; each call logs the message plus the full stack trace at error
	 * level.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DataViewFilterController.class);

	/**
	 * Injected by Spring by type; every handler delegates to this single service instance.
	 */
	@Autowired
	private DataViewFilterService dataViewFilterEntityService;

	/**
	 * The JSON body is bound by Spring before this method runs, so a missing or malformed body is
	 * rejected outside the try and never reaches buildHttpReslutForException.
	 */
	@ApiOperation(value = "相关的创建过程，http接口。"
			+ "请注意该创建过程除了可以创建dataViewFilterEntity中的基本信息以外，"
			+ "还可以对dataViewFilterEntity中属于OneToMany关联的明细信息一同进行创建"
			+ "注意：创建操作传入的dataViewFilterEntityJSON对象，"
			+ "其主键信息不能有值，服务端将会自动为其赋予相关值。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PostMapping(value = "")
	public ResponseModel create(@RequestBody @ApiParam(name = "dataViewFilterEntity", value = "相关的创建过程，http接口。"
			+ "请注意该创建过程除了可以创建dataViewFilterEntity中的基本信息以外，"
			+ "还可以对dataViewFilterEntity中属于OneToMany关联的明细信息一同进行创建"
			+ "注意：创建操作传入的dataViewFilterEntityJSON对象，"
			+ "其主键信息不能有值，服务端将会自动为其赋予相关值。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewFilterEntity dataViewFilterEntity) {
		try {
			// false is hard-coded as the second argument, so this endpoint always uses the same
			// mode of the service's create.
			DataViewFilterEntity current = dataViewFilterEntityService.create(dataViewFilterEntity, false);
			return buildHttpReslutW(current);
		} catch (Exception e) {
			// Catching Exception turns checked and runtime failures alike into a response after
			// logging, rather than letting Spring's own error handling answer.
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	/**
	 * Shares the path with create and differs only by PATCH; the result is wrapped with no extra
	 * names.
	 */
	@ApiOperation(value = "相关的更新过程，http接口。"
			+ "请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，"
			+ "而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程"
			+ "注意：修改操作传入的dataViewFilterEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping(value = "")
	public ResponseModel update(@RequestBody @ApiParam(name = "dataViewFilterEntity", value = "相关的更新过程，http接口。"
			+ "请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，"
			+ "而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程"
			+ "注意：修改操作传入的dataViewFilterEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewFilterEntity dataViewFilterEntity) {
		try {
			DataViewFilterEntity current = dataViewFilterEntityService.update(dataViewFilterEntity);
			return buildHttpReslutW(current);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	/**
	 * Spring refuses a request without dataViewId before this handler runs, because the parameter
	 * is required.
	 */
	@ApiOperation(value = "按照对应的视图查询DataViewFilterEntity")
	@RequestMapping(value = "/findByDataView", method = RequestMethod.GET)
	public ResponseModel findByDataView(
			@RequestParam(value = "dataViewId", required = true) @ApiParam("对应的视图") String dataViewId) {
		try {
			List<DataViewFilterEntity> result = dataViewFilterEntityService.findByDataView(dataViewId);
			// "dataView" goes to BaseController's builder with the list, matching the parameter
			// this lookup filters on.
			return buildHttpReslutW(result, "dataView");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	/**
	 * Mirrors the data-view lookup but filters on fieldId, and likewise fails in Spring, outside
	 * the try, when the parameter is absent.
	 */
	@ApiOperation(value = "按照结构字段查询DataViewFilterEntity")
	@RequestMapping(value = "/findByField", method = RequestMethod.GET)
	public ResponseModel findByField(
			@RequestParam(value = "fieldId", required = true) @ApiParam("结构字段") String fieldId) {
		try {
			List<DataViewFilterEntity> result = dataViewFilterEntityService.findByField(fieldId);
			// Here only "field" is passed to the builder, not "dataView", so the two list lookups
			// hand different names along with their results.
			return buildHttpReslutW(result, "field");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	/**
	 * This is the only handler here that passes two names to the builder.
	 */
	@ApiOperation(value = "按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
	public ResponseModel findDetailsById(@RequestParam(value = "id", required = true) @ApiParam("主键") String id) {
		try {
			DataViewFilterEntity result = dataViewFilterEntityService.findDetailsById(id);
			// Both "dataView" and "field" go to the builder for the single entity, unlike the list
			// lookups, which each pass only one of them.
			return buildHttpReslutW(result, "dataView", "field");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

}
