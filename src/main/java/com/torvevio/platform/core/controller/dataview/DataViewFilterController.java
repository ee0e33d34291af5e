/*
 * Serves HTTP endpoints under /v1/nebula/dataViewFilters that create, update and look up
 * DataViewFilterEntity records, each through a single call to the injected DataViewFilterService.
 * Each request body or query parameter goes to that call as received, and the service's answer is
 * handed to the inherited buildHttpResultW. The list and detail lookups also pass association
 * property names to that builder. Apart from the logger and the service reference the controller
 * holds no state, so its handlers can be called in any order.
 */
package com.torvevio.platform.core.controller.dataview;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.DataViewFilterEntity;
import com.torvevio.platform.core.service.dataview.DataViewFilterService;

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
 * This controller follows the same pattern as DataViewFieldController, under
 * /v1/nebula/dataViewFilters. Each handler logs any Exception and answers through
 * buildHttpResultForException instead of rethrowing.
 */
@RestController
@RequestMapping(value = "/v1/nebula/dataViewFilters")
public class DataViewFilterController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataViewFilterController.class);

	@Autowired
	private DataViewFilterService dataViewFilterEntityService;

	@ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewFilterEntity中的基本信息以外，还可以对dataViewFilterEntity中属于OneToMany关联的明细信息一同进行创建"
			+ "注意：创建操作传入的dataViewFilterEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PostMapping("")
	public ResponseModel create(@RequestBody @ApiParam(name = "dataViewFilterEntity", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewFilterEntity中的基本信息以外，还可以对dataViewFilterEntity中属于OneToMany关联的明细信息一同进行创建"
			+ "注意：创建操作传入的dataViewFilterEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewFilterEntity dataViewFilterEntity) {
		try {
			// The service result is cast back to DataViewFilterEntity. A result of another type
			// fails with ClassCastException inside the try and is returned as an error response.
			DataViewFilterEntity current = this.dataViewFilterEntityService.create(dataViewFilterEntity, false);
			// create passes no association names to buildHttpResultW, unlike the lookup handlers
			// further down.
			return super.buildHttpResultW(current);
		} catch (Exception e) {
	        LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@ApiOperation("相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，"
			+ "而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程"
			+ "注意：修改操作传入的dataViewFilterEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping("")
	public ResponseModel update(@RequestBody @ApiParam(name = "dataViewFilterEntity", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，"
			+ "而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程"
			+ "注意：修改操作传入的dataViewFilterEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewFilterEntity dataViewFilterEntity) {
		// @RequestBody defaults to required, so Spring rejects an empty body before this method
		// runs; checking that the entity's id already exists is left to the service, and a failure
		// there arrives here as an exception.
		try {
			DataViewFilterEntity current = this.dataViewFilterEntityService.update(dataViewFilterEntity);
			return super.buildHttpResultW(current);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照对应的视图查询DataViewFilterEntity")
	@RequestMapping(value = "/findByDataView", method = RequestMethod.GET)
	public ResponseModel findByDataView(@RequestParam(name = "dataViewId", required = true) @ApiParam(value = "对应的视图") String dataViewId) {
		try {
			// required=true only ensures the parameter is present, so a request such as
			// ?dataViewId= still reaches the service with an empty string.
			List<DataViewFilterEntity> result = this.dataViewFilterEntityService.findByDataView(dataViewId);
			return super.buildHttpResultW(result, new String[] { "dataView" });
		} catch (Exception e) {
	        LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * fieldId is required, so Spring rejects a request lacking it before this method is entered.
	 */
	@ApiOperation("按照结构字段查询DataViewFilterEntity")
	@RequestMapping(value = "/findByField", method = RequestMethod.GET)
	public ResponseModel findByField(@RequestParam(name = "fieldId", required = true) @ApiParam(value = "结构字段") String fieldId) {
		try {
			// fieldId is forwarded unchanged, as dataViewId is in findByDataView; an empty value
			// reaches the service the same way.
			List<DataViewFilterEntity> result = this.dataViewFilterEntityService.findByField(fieldId);
			// This lookup passes "field" where findByDataView passes "dataView".
			return super.buildHttpResultW(result, new String[] { "field" });
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
	public ResponseModel findDetailsById(@RequestParam(name = "id", required = true) @ApiParam(value = "主键") String id) {
		try {
			// If the service returns null for an unknown id, that null goes to buildHttpResultW as
			// it is and does not enter the catch block.
			DataViewFilterEntity result = this.dataViewFilterEntityService.findDetailsById(id);
			// This is the only lookup that passes both "dataView" and "field". Keep it in line
			// with the names used by findByDataView and findByField.
			return super.buildHttpResultW(result, new String[] { "dataView", "field" });
		} catch (Exception e) {
	        LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}
}
