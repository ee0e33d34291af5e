/*
 * Exposes HTTP create, update and lookup endpoints for data view field records under
 * /v1/dataViewFields, handing each request body or query parameter straight to the injected
 * DataViewFieldService. Every handler follows the same path: call the service, wrap the returned
 * entity or list with the inherited buildHttpReslutW, and on any exception log it and return what
 * buildHttpReslutForException builds instead of letting it escape. Apart from the static logger
 * and the service reference, the controller keeps no state, so the handlers do not depend on call
 * order.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.DataViewFieldEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.DataViewFieldService;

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
 * 数据视图字段相关的http接口
 * @see com.torvevio.platform.formengine.entity.DataViewFieldEntity
 **/
@RestController
@RequestMapping(value = "/v1/dataViewFields")
public class DataViewFieldController extends BaseController {

	/**
	 * Shared by all four handlers to record each failure with its message and full stack trace
	 * before it is turned into a response.
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(DataViewFieldController.class);

	/**
	 * Injected by Spring into the field, so the controller only works as a Spring-managed bean; if
	 * it were built by hand, every handler would hit a NullPointerException, which the catch
	 * blocks would then turn into an error response.
	 */
	@Autowired
	private DataViewFieldService dataViewFieldEntityService;

	@ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewFieldEntity中的基本信息以外，还可以对dataViewFieldEntity"
			+ "中属于OneToMany关联的明细信息一同进行创建" + "注意：创建操作传入的dataViewFieldEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PostMapping(value = "")
	public ResponseModel create(
			@RequestBody @ApiParam(name = "dataViewFieldEntity", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewFieldEntity中的基本信息以外，"
					+ "还可以对dataViewFieldEntity中属于OneToMany关联的明细信息一同进行创建" + "注意：创建操作传入的dataViewFieldEntityJSON对象，其主键信息不能有值，"
					+ "服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewFieldEntity dataViewFieldEntity) {
		try {
			// The second argument is fixed to false for every HTTP create, and the entity goes to
			// the service exactly as it was deserialized from the request body.
			DataViewFieldEntity current = dataViewFieldEntityService.create(dataViewFieldEntity, false);
			return this.buildHttpReslutW(current);
		}
		catch (Exception e) {
			// Because the catch covers Exception, any service failure reaches the client as the
			// result of buildHttpReslutForException rather than as an unhandled error.
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，"
			+ "而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewFieldEntityJSON对象，"
			+ "其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping(value = "")
	public ResponseModel update(
			@RequestBody @ApiParam(name = "dataViewFieldEntity", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，" + "包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，"
					+ "虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewFieldEntityJSON对象，" + "其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewFieldEntity dataViewFieldEntity) {
		try {
			// Any primary key check on the incoming entity is left to the service; whatever it
			// throws takes the catch path below.
			DataViewFieldEntity current = dataViewFieldEntityService.update(dataViewFieldEntity);
			return this.buildHttpReslutW(current);
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "按照对应的视图查询DataViewFieldEntity")
	@RequestMapping(value = "/findByDataView", method = RequestMethod.GET)
	public ResponseModel findByDataView(@RequestParam(value = "dataViewId") @ApiParam(value = "对应的视图") String dataViewId) {
		try {
			// dataViewId is a required request parameter, so Spring rejects a request without it
			// before this method runs.
			List<DataViewFieldEntity> result = dataViewFieldEntityService.findByDataView(dataViewId);
			// Unlike create and update, the list is wrapped together with the name "dataView", the
			// same name findDetailsById passes for a single record.
			return this.buildHttpReslutW(result, "dataView");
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
			DataViewFieldEntity result = dataViewFieldEntityService.findDetailsById(id);
			// Only "dataView" is passed here, while the filter controller's detail lookup passes
			// both "dataView" and "field".
			return this.buildHttpReslutW(result, "dataView");
		}
		catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
}
