/*
 * HTTP endpoints under /v1/nebula/dataViewSystems that pass each request to the injected
 * DataViewSystemService and wrap its result in a ResponseModel through the inherited
 * BaseController helpers. Create and update take the entity from the JSON body, while the two
 * lookups take a view id or a primary key from the query string. Unlike the group controller, each
 * handler here catches Exception, so checked exceptions are also logged and returned as an error
 * ResponseModel.
 */
package com.torvevio.platform.core.controller.dataview;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.service.dataview.DataViewSystemService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务控制器：服务响应HTTP请求类。
 * 对DataViewSystemEntity进行创建、修改，以及按视图和主键查询等操作。
 */
@RestController
@RequestMapping("/v1/nebula/dataViewSystems")
public class DataViewSystemController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataViewSystemController.class);

	/**
	 * Injected by Spring and the only collaborator; the controller holds no other state, so
	 * requests share nothing beyond this service.
	 */
	@Autowired
	private DataViewSystemService dataViewSystemEntityService;

	@ApiOperation("相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewSystemEntity中的基本信息以外，还可以对dataViewSystemEntity中属于OneToMany关联的明细信息一同进行创建注意：创建操作传入的dataViewSystemEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PostMapping("")
	public ResponseModel create(
			@RequestBody @ApiParam(name = "dataViewSystemEntity", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewSystemEntity中的基本信息以外，还可以对dataViewSystemEntity中属于OneToMany关联的明细信息一同进行创建注意：创建操作传入的dataViewSystemEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewSystemEntity dataViewSystemEntity) {
		try {
			// The second argument is always false for HTTP creates; any exception, checked or not,
			// falls into the catch below rather than reaching Spring.
			DataViewSystemEntity current = this.dataViewSystemEntityService.create(dataViewSystemEntity, false);
			return buildHttpResultW(current);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewSystemEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping("")
	public ResponseModel update(
			@RequestBody @ApiParam(name = "dataViewSystemEntity", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewSystemEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewSystemEntity dataViewSystemEntity) {
		try {
			// The request entity goes to the service unchanged; what is persisted and returned is
			// decided by the service.
			DataViewSystemEntity current = this.dataViewSystemEntityService.update(dataViewSystemEntity);
			return buildHttpResultW(current);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照对应的视图查询DataViewSystemEntity")
	@GetMapping("/findByDataView")
	public ResponseModel findByDataView(
			@RequestParam("dataViewId") @ApiParam("对应的视图") String dataViewId) {
		// dataViewId is required, so Spring rejects a request that omits it before the service is
		// ever called.
		try {
			List<DataViewSystemEntity> result = this.dataViewSystemEntityService.findByDataView(dataViewId);
			// dataView is the one property name handed to the response builder, the same list
			// findDetailsById uses, so both lookups shape their output alike.
			return buildHttpResultW(result, new String[]{"dataView"});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@GetMapping("/findDetailsById")
	public ResponseModel findDetailsById(@RequestParam("id") @ApiParam("主键") String id) {
		try {
			DataViewSystemEntity result = this.dataViewSystemEntityService.findDetailsById(id);
			return buildHttpResultW(result, new String[]{"dataView"});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
