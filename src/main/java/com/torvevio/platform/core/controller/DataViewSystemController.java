/*
 * Serves the links between data views and systems over HTTP under /v1/kuiper/dataViewSystems. Each
 * handler hands its request body or query parameter to the injected DataViewSystemService. It then
 * returns the result through the response builders inherited from BaseController. The controller
 * holds nothing but the service, so calls need no particular order. Every handler catches any
 * Exception, logs it with its stack trace, and converts it into an error response built by
 * buildHttpReslutForException.
 */
package com.torvevio.platform.core.controller;

import com.torvevio.platform.core.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.service.dataview.DataViewSystemService;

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
 * 数据视图系统关联 Controller
 *
 */
@RestController
@RequestMapping("/v1/kuiper/dataViewSystems")
public class DataViewSystemController extends BaseController {

	/**
	 * 日志
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DataViewSystemController.class);

	/**
	 * Spring injects this service by field, and all four handlers delegate to it.
	 */
	@Autowired
	private DataViewSystemService dataViewSystemEntityService;

	@ApiOperation("相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewSystemEntity中的基本信息以外，还可以对dataViewSystemEntity中属于OneToMany关联的明细信息一同进行创建注意：创建操作传入的dataViewSystemEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PostMapping("")
	public ResponseModel create(@RequestBody @ApiParam(name = "dataViewSystemEntity", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewSystemEntity中的基本信息以外，还可以对dataViewSystemEntity中属于OneToMany关联的明细信息一同进行创建注意：创建操作传入的dataViewSystemEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewSystemEntity dataViewSystemEntity) {
		try {
			// The request body is created with a second argument of false. The entity the service
			// returns is the one serialized back, so any values it assigns show up in the
			// response.
			DataViewSystemEntity current = dataViewSystemEntityService.create(dataViewSystemEntity, false);
			return buildHttpReslutW(current);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

	@ApiOperation("相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewSystemEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping("")
	public ResponseModel update(@RequestBody @ApiParam(name = "dataViewSystemEntity", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewSystemEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewSystemEntity dataViewSystemEntity) {
		try {
			// The service decides which fields are applied and how an unknown or missing id is
			// treated. The controller only forwards the body.
			DataViewSystemEntity current = dataViewSystemEntityService.update(dataViewSystemEntity);
			return buildHttpReslutW(current);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}

    @ApiOperation("按照对应的视图查询DataViewSystemEntity")
    @RequestMapping(value = "/findByDataView", method = RequestMethod.GET)
    public ResponseModel findByDataView(@RequestParam("dataViewId") @ApiParam("对应的视图") String dataViewId) {
        try {
            List<DataViewSystemEntity> result = dataViewSystemEntityService.findByDataView(dataViewId);
            // The array passes the property name dataView to the response builder with the list of
            // links.
            return buildHttpReslutW(result, new String[]{"dataView"});
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }
	/**
	 * This looks up a single link by its required id query parameter.
	 */
	@ApiOperation("按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
	public ResponseModel findDetailsById(
			@RequestParam(value = "id") @ApiParam(value = "主键") String id) {
		try {
			DataViewSystemEntity result = dataViewSystemEntityService.findDetailsById(id);
			// dataView is passed as one property name, matching the name that findByDataView
			// passes in an array.
			return buildHttpReslutW(result, "dataView");
		} catch (Exception e) {
			// Logging happens before the error response is built, so the server keeps the full
			// stack trace.
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}
}
