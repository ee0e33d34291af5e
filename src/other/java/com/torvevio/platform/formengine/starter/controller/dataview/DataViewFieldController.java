/*
 * Exposes HTTP endpoints under /v1/dataViewFields that pass each request straight to the injected
 * DataViewFieldService and wrap what it returns with BaseController's response builders. Create
 * (POST) and update (PATCH) share the empty sub-path and take the entity as a JSON body. Two GET
 * lookups each take one required query parameter. Every handler has the same shape: call the
 * service inside a try and build a ResponseModel from the result, or on any exception log it and
 * build a ResponseModel from that exception, so service failures come back as a normal response
 * instead of propagating.
 */
package com.torvevio.platform.formengine.starter.controller.dataview;

import com.torvevio.platform.formengine.entity.DataViewFieldEntity;
import com.torvevio.platform.formengine.starter.controller.BaseController;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.dataview.DataViewFieldService;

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
 * DataViewField 控制层实现
 */
@RestController
@RequestMapping("/v1/dataViewFields")
public class DataViewFieldController extends BaseController {
	/**
	 * Shared by every catch block below; each logs the exception message together with its full
	 * stack trace at error level.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DataViewFieldController.class);

	/**
	 * Injected by Spring by type; all four handlers delegate to this one service instance.
	 */
	@Autowired
	private DataViewFieldService dataViewFieldEntityService;

	/**
	 * Spring binds the JSON body before this method runs, so a missing or unreadable body fails
	 * outside the try and is not turned into a ResponseModel here.
	 */
	@ApiOperation(value = "相关的创建过程，http接口。"
			+ "请注意该创建过程除了可以创建dataViewFieldEntity中的基本信息以外，"
			+ "还可以对dataViewFieldEntity中属于OneToMany关联的明细信息一同进行创建"
			+ "注意：创建操作传入的dataViewFieldEntityJSON对象，"
			+ "其主键信息不能有值，服务端将会自动为其赋予相关值。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PostMapping(value = "")
	public ResponseModel create(@RequestBody @ApiParam(name = "dataViewFieldEntity", value = "相关的创建过程，http接口。"
			+ "请注意该创建过程除了可以创建dataViewFieldEntity中的基本信息以外，"
			+ "还可以对dataViewFieldEntity中属于OneToMany关联的明细信息一同进行创建"
			+ "注意：创建操作传入的dataViewFieldEntityJSON对象，"
			+ "其主键信息不能有值，服务端将会自动为其赋予相关值。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewFieldEntity dataViewFieldEntity) {
		try {
			// The second argument is fixed to false, so callers of this endpoint cannot pick the
			// other mode of the service's create.
			DataViewFieldEntity current = dataViewFieldEntityService.create(dataViewFieldEntity, false);
			return buildHttpReslutW(current);
		} catch (Exception e) {
			// Catching Exception covers checked and runtime failures alike; after logging,
			// buildHttpReslutForException builds the response from the exception itself.
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	/**
	 * Same path as create but PATCH, so the HTTP method alone decides which handler runs; the
	 * result is wrapped with no extra names, unlike the two lookups below.
	 */
	@ApiOperation(value = "相关的更新过程，http接口。"
			+ "请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，"
			+ "而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程"
			+ "注意：修改操作传入的dataViewFieldEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping(value = "")
	public ResponseModel update(@RequestBody @ApiParam(name = "dataViewFieldEntity", value = "相关的更新过程，http接口。"
			+ "请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，"
			+ "而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程"
			+ "注意：修改操作传入的dataViewFieldEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewFieldEntity dataViewFieldEntity) {
		try {
			DataViewFieldEntity current = dataViewFieldEntityService.update(dataViewFieldEntity);
			return buildHttpReslutW(current);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	/**
	 * Because dataViewId is required, Spring rejects a request that lacks it before the handler
	 * runs, outside the try below.
	 */
	@ApiOperation(value = "按照对应的视图查询DataViewFieldEntity")
	@RequestMapping(value = "/findByDataView", method = RequestMethod.GET)
	public ResponseModel findByDataView(
			@RequestParam(value = "dataViewId", required = true) @ApiParam("对应的视图") String dataViewId) {
		try {
			List<DataViewFieldEntity> result = dataViewFieldEntityService.findByDataView(dataViewId);
			// Along with the list, the name "dataView" is passed through to BaseController's
			// builder; the detail lookup below passes the same single name.
			return buildHttpReslutW(result, "dataView");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation(value = "按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
	public ResponseModel findDetailsById(@RequestParam(value = "id", required = true) @ApiParam("主键") String id) {
		try {
			// The service is asked by primary key alone, and whatever it returns, including no
			// match, is handed to the builder unchanged.
			DataViewFieldEntity result = dataViewFieldEntityService.findDetailsById(id);
			return buildHttpReslutW(result, "dataView");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

}
