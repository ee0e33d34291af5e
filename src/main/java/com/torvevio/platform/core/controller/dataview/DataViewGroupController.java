/*
 * HTTP endpoints under /v1/nebula/dataViewGroups that hand each request to the injected
 * DataViewGroupService and wrap its return value in a ResponseModel through the inherited
 * BaseController helpers. Every handler has the same shape: one service call inside a try block,
 * and on an unchecked exception a log entry and an error ResponseModel in place of a thrown error.
 * The controller keeps no per-request state, so its endpoints can be called in any order.
 */
package com.torvevio.platform.core.controller.dataview;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.DataViewGroupEntity;
import com.torvevio.platform.core.service.dataview.DataViewGroupService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务控制器：分组服务响应HTTP请求类。
 * 对DataViewGroupEntity进行增、删、改、查等操作，以及各类按条件查询。
 */
@RestController
@RequestMapping("/v1/nebula/dataViewGroups")
public class DataViewGroupController extends BaseController {

	/**
	 * Static logger shared by every handler; it only records caught exceptions together with their
	 * stack traces.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(DataViewGroupController.class);

	/**
	 * Injected by Spring; each endpoint makes exactly one call on this service and adds no logic
	 * of its own around the result.
	 */
	@Autowired
	private DataViewGroupService dataViewGroupEntityService;

	@ApiOperation("相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewGroupEntity中的基本信息以外，还可以对dataViewGroupEntity中属于OneToMany关联的明细信息一同进行创建注意：创建操作传入的dataViewGroupEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PostMapping("")
	public ResponseModel create(
			@RequestBody @ApiParam(name = "dataViewGroupEntity", value = "相关的创建过程，http接口。请注意该创建过程除了可以创建dataViewGroupEntity中的基本信息以外，还可以对dataViewGroupEntity中属于OneToMany关联的明细信息一同进行创建注意：创建操作传入的dataViewGroupEntityJSON对象，其主键信息不能有值，服务端将会自动为其赋予相关值。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewGroupEntity dataViewGroupEntity) {
		try {
			// The second argument is fixed to false for every create made over HTTP, and the
			// entity comes straight from the JSON body with no checks in this class.
			DataViewGroupEntity current = this.dataViewGroupEntityService.create(dataViewGroupEntity, false);
			return buildHttpResultW(current);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewGroupEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）")
	@PatchMapping("")
	public ResponseModel update(
			@RequestBody @ApiParam(name = "dataViewGroupEntity", value = "相关的更新过程，http接口。请注意该更新过程只会更新在模型层被标记为了updateable的属性，包括一般属性、ManyToOne和OneToOne性质的关联属性，而ManyToMany、OneToMany的关联属性，虽然也会传入，但需要开发人员自行在Service层完善其更新过程注意：修改操作传入的dataViewGroupEntityJSON对象，其主键信息必须有值，服务端将验证这个主键值是否已经存在。另外，创建操作成功后，系统将返回该对象的基本信息（不包括任何关联信息）") DataViewGroupEntity dataViewGroupEntity) {
		try {
			// The whole request entity, including any collection associations it carries, goes to
			// the service unchanged; which fields actually change is decided there.
			DataViewGroupEntity current = this.dataViewGroupEntityService.update(dataViewGroupEntity);
			return buildHttpResultW(current);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照数据源id查询DataViewGroupEntity")
	@RequestMapping(value="/findByDataSource",method = RequestMethod.GET)
	public ResponseModel findByDataSource(
			@RequestParam("dataSourceId") @ApiParam("数据源id") String dataSourceId) {
		try {
			List<DataViewGroupEntity> result = this.dataViewGroupEntityService.findByDataSource(dataSourceId);
			// The property list hands dataSource to the response builder; findDetailsById passes
			// the same list, so both lookups shape their output alike.
			return buildHttpResultW(result, new String[]{"dataSource"});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@GetMapping("findDetailsByDataSource")
	@ApiOperation("按照数据源id查询DataViewGroupEntity详情")
	public ResponseModel findDetailsByDataSource(
			@RequestParam(required = false) @ApiParam("数据源id") String dataSourceId,
			@RequestParam(required = false, defaultValue = "false") @ApiParam("是否加载权限") Boolean isAuth) {
		try {
			// Both parameters are optional: a missing dataSourceId arrives as null and a missing
			// isAuth as false, and both go to the service as they are. The service returns
			// JSONObject rows here, so the plain buildHttpResult is used with no property list.
			List<JSONObject> result = this.dataViewGroupEntityService.findDetailsByDataSource(dataSourceId, isAuth);
			return buildHttpResult(result);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@RequestMapping(value = "/findDetailsById",method = RequestMethod.GET)
	public ResponseModel findDetailsById(@RequestParam("id") @ApiParam("主键") String id) {
		try {
			DataViewGroupEntity result = this.dataViewGroupEntityService.findDetailsById(id);
			return buildHttpResultW(result, new String[]{"dataSource"});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@DeleteMapping("deleteById")
	@ApiOperation("根据ID删除分组")
	public ResponseModel deleteById(@RequestParam @ApiParam("主键ID") String id) {
		try {
			// The id parameter is required by Spring's default, so a request without it is
			// rejected before this runs; success returns a result with no body value.
			this.dataViewGroupEntityService.deleteById(id);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
