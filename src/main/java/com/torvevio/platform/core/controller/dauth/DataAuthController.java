/*
 * Exposes REST endpoints under /v1/nebula/dataAuths to create, update, look up and delete
 * data-permission entities, each delegating to DataAuthService. Every handler calls the service,
 * hands the result to the inherited buildHttpResultW with an array of nested property paths, and
 * on a RuntimeException returns buildHttpResultForException instead. One lookup also asks
 * ServicableMethodService for the return class of the permission's serviceable method and adds
 * that class name to the JSON payload. Requests share no state beyond the injected services and
 * the constant path array.
 */
package com.torvevio.platform.core.controller.dauth;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.dauth.DataAuthEntity;
import com.torvevio.platform.core.service.dauth.DataAuthService;
import com.torvevio.platform.core.service.serviceable.ServicableMethodService;
import com.torvevio.platform.core.service.serviceable.model.ServicableMethodInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api("数据权限")
@RequestMapping({ "/v1/nebula/dataAuths" })
public class DataAuthController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataAuthController.class);
	// Nested property paths sent with full permission details: the view, horizontal and vertical
	// rules with their relations, interceptors and pre-authorisations. Create and the two code
	// lookups use this array, while update and the set queries pass an empty one.
	private static final String[] WHITE_DETAILS = new String[] { "dataView", "horizontalAuths",
			"horizontalAuths.authRelations", "verticalAuths.authRelations.relation", "verticalAuths",
			"verticalAuths.authRelations", "horizontalAuths.authRelations.relation", "interceptors", "preAuths" };
	@Autowired
	private DataAuthService dataAuthService;
	@Autowired
	private ServicableMethodService servicableMethodService;

	@PostMapping("")
	@ApiOperation("创建数据权限")
	public ResponseModel create(@RequestBody DataAuthEntity dataAuth) {
		try {
			DataAuthEntity result = this.dataAuthService.create(dataAuth);
			return this.buildHttpResultW(result, DataAuthController.WHITE_DETAILS);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@PatchMapping("")
	@ApiOperation("更新数据权限")
	public ResponseModel update(@RequestBody DataAuthEntity dataAuth) {
		try {
			DataAuthEntity result = this.dataAuthService.update(dataAuth);
			// Unlike create, the updated entity is returned with an empty path array, so the
			// response names no nested property paths.
			return this.buildHttpResultW(result, new String[] {});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@GetMapping("findDetailsByCode")
	@ApiOperation("根据权限编码获取权限详情")
	public ResponseModel findDetailsByCode(@RequestParam @ApiParam("权限编码") String code) {
		try {
			DataAuthEntity auth = this.dataAuthService.findDetailsByCode(code);
			return this.buildHttpResultW(auth, DataAuthController.WHITE_DETAILS);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@GetMapping("findDetailsByCodeWithServicable")
	@ApiOperation("根据权限编码获取权限详情（含服务源信息）")
	public ResponseModel findDetailsByCodeWithServicable(@RequestParam @ApiParam("权限编码") String code) {
		try {
			DataAuthEntity auth = this.dataAuthService.findDetailsByCode(code);
			ResponseModel responseModel = this.buildHttpResultW(auth, DataAuthController.WHITE_DETAILS);
			Object data = responseModel.getData();
			// The base response is built first; when it carries no data it is returned unchanged
			// and no service-source lookup happens.
			if (data == null) {
				return responseModel;
			}

			// Round-trips the data through fastjson so it becomes a mutable JSONObject to which an
			// extra key can be added.
			String jsonStr = JSONObject.toJSONString(data);
			JSONObject jsonResult = JSONObject.parseObject(jsonStr);
			// The JSON copy replaces the response data only when the permission names a
			// serviceable method; otherwise the original data object is returned and the copy is
			// discarded.
			if (StringUtils.isNotBlank(auth.getSerivceableName())) {
				ServicableMethodInfo info = this.servicableMethodService.findDetailsByName(auth.getSerivceableName());
				// Stores the fully qualified class name; a null info or return class raises
				// NullPointerException, which the catch below turns into an exception response.
				jsonResult.put("returnClass", info.getReturnClass().getName());
				responseModel.setData(jsonResult);
			}

			return responseModel;
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@GetMapping("findByDataView")
	@ApiOperation("根据数据视图编码获取权限")
	public ResponseModel findByDataViewCode(@RequestParam @ApiParam("数据视图编码") String dataViewCode) {
		try {
			Set<DataAuthEntity> auths = this.dataAuthService.findByDataViewCode(dataViewCode);
			return this.buildHttpResultW(auths, new String[] {});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@GetMapping("findByServiceableName")
	@ApiOperation("据服务源名称获取权限")
	public ResponseModel findByServiceableName(@RequestParam @ApiParam("服务源名称") String serviceableName) {
		try {
			Set<DataAuthEntity> auths = this.dataAuthService.findByServiceableName(serviceableName);
			return this.buildHttpResultW(auths, new String[] {});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "根据ID删除")
	@DeleteMapping({ "deleteById" })
	public ResponseModel deleteById(@RequestParam @ApiParam("主键ID") String id) {
		try {
			this.dataAuthService.deleteById(id);
			// Returns a response with no result on success and, unlike the other handlers, does
			// not log a failure before converting it.
			return this.buildHttpResult();
		} catch (RuntimeException e) {
			return this.buildHttpResultForException(e);
		}
	}
}
