/*
 * Exposes data view field records over HTTP under /v1/nebula/dataViewFields: creating one,
 * updating one, and looking them up by view, by id, by code, or by view restricted to fields with
 * permission settings. Every handler follows the same path: it forwards the request values to the
 * injected DataViewFieldService and wraps the service result with BaseController's
 * buildHttpResultW. If anything in that call throws, the handler logs it and returns an error
 * ResponseModel built by buildHttpResultForException. The handlers share only the service and hold
 * no state of their own, so they can be called in any order.
 */
package com.torvevio.platform.core.controller.dataview;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.DataViewFieldEntity;
import com.torvevio.platform.core.service.dataview.DataViewFieldService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/v1/nebula/dataViewFields")
public class DataViewFieldController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataViewFieldController.class);

	/**
	 * Injected by Spring, this is the only collaborator, and every handler's data passes through
	 * it.
	 */
	@Autowired
	private DataViewFieldService dataViewFieldEntityService;

	@ApiOperation(value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewFieldEntity中的基本信息以外，还可以对dataViewFieldEntity中属于OneToMany关联的明细信息一同进行创建"
			+ "注意：创建操作传入的dataViewFieldEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PostMapping("")
	public ResponseModel create(@RequestBody @ApiParam(name = "dataViewFieldEntity", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewFieldEntity中的基本信息以外，还可以对dataViewFieldEntity中属于OneToMany关联的明细信息一同进行创建"
			+ "注意：创建操作传入的dataViewFieldEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewFieldEntity dataViewFieldEntity) {
		try {
			// The client's entity goes straight to the service, with false as its second argument,
			// and the saved entity the service returns is what gets wrapped.
			DataViewFieldEntity current = this.dataViewFieldEntityService.create(dataViewFieldEntity, false);
			return super.buildHttpResultW(current);
		} catch (Exception e) {
	        // Catching Exception here keeps any service failure inside this method, so the client
	        // always receives a ResponseModel built from the exception instead of an error
	        // escaping the handler.
	        LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@ApiOperation("相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，"
			+ "而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程"
			+ "注意：修改操作传入的dataViewFieldEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping("")
	public ResponseModel update(@RequestBody @ApiParam(name = "dataViewFieldEntity", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，"
			+ "而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程"
			+ "注意：修改操作传入的dataViewFieldEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。"
			+ "另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewFieldEntity dataViewFieldEntity) {
		try {
			// Unlike create, update takes only the entity, so any check on the key or on which
			// fields change happens inside the service.
			DataViewFieldEntity current = this.dataViewFieldEntityService.update(dataViewFieldEntity);
			return super.buildHttpResultW(current);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照对应的视图查询DataViewFieldEntity")
	@RequestMapping(value = "/findByDataView", method = RequestMethod.GET)
	public ResponseModel findByDataView(@RequestParam(name = "dataViewId", required = true) @ApiParam(value = "对应的视图") String dataViewId) {
		try {
			List<DataViewFieldEntity> result = this.dataViewFieldEntityService.findByDataView(dataViewId);
			// Unlike create and update, the lookups by view, id and code also hand
			// buildHttpResultW the property name dataView along with the result.
			return super.buildHttpResultW(result, new String[] { "dataView" });
		} catch (Exception e) {
	        LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@RequestMapping(value = "/findDetailsById", method = RequestMethod.GET)
	public ResponseModel findDetailsById(@RequestParam(name = "id", required = true) @ApiParam(value = "主键") String id) {
		try {
			DataViewFieldEntity result = this.dataViewFieldEntityService.findDetailsById(id);
			// A missing or blank id is not checked here, because whatever the service does with it
			// decides the response.
			return super.buildHttpResultW(result, new String[] { "dataView" });
		} catch (Exception e) {
	        LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照对应的视图查询设定了权限信息的DataViewFieldEntity")
	@RequestMapping(value = "/findAuthTypeFieldsByDataView", method = RequestMethod.GET)
	public ResponseModel findAuthTypeFieldsByDataView(@RequestParam(name = "dataViewId", required = true) @ApiParam(value = "对应的视图") String dataViewId) {
		try {
			// The service returns a Set rather than a List, so equal entries collapse into one and
			// the order follows that set. No property names are passed to the builder.
			Set<DataViewFieldEntity> result = this.dataViewFieldEntityService.findAuthTypeFieldsByDataView(dataViewId);
			return super.buildHttpResultW(result);
		} catch (Exception e) {
	        LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}
	
	
	@ApiOperation("通过code获取DataViewFieldEntity")
	@GetMapping("/findByCode")
	public ResponseModel findByCode(@RequestParam(name = "code", required = true) @ApiParam(value = "对应的编码")  String code) {
		try {
			// Because code is required, Spring rejects a request without it while binding
			// arguments, before this try block runs, so that failure is not turned into a
			// ResponseModel here.
			DataViewFieldEntity result = this.dataViewFieldEntityService.findByCode(code);
			return super.buildHttpResultW(result, new String[] {"dataView"});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}
}
