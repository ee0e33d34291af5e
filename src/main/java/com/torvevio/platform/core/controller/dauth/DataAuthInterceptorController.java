/*
 * Serves /v1/nebula/dataViewAuthInterceptors: one endpoint saves the interceptor set attached to a
 * permission given by authId, the other lists interceptor identifiers as plain strings. Both
 * delegate to DataAuthInterceptorService and log, then convert, any RuntimeException.
 */
package com.torvevio.platform.core.controller.dauth;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.dauth.DataAuthInterceptorEntity;
import com.torvevio.platform.core.service.dauth.DataAuthInterceptorService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "数据视图权限拦截器控制器")
@RequestMapping({ "/v1/nebula/dataViewAuthInterceptors" })
public class DataAuthInterceptorController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataAuthInterceptorController.class);

	@Autowired
	private DataAuthInterceptorService dataAuthInterceptorService;

	@PostMapping("")
	@ApiOperation(value = "新增数据视图权限拦截器")
	public ResponseModel save(@RequestParam @ApiParam(value = "权限ID") String authId,
			@RequestBody @ApiParam(value = "拦截器信息") Set<DataAuthInterceptorEntity> interceptors) {
		try {
			Set<DataAuthInterceptorEntity> authInterceptors = this.dataAuthInterceptorService.save(authId,
					interceptors);
			// The saved set is returned with an empty path array, so no associations are named for
			// the response.
			return this.buildHttpResultW(authInterceptors, new String[] {});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@GetMapping("findAll")
	@ApiOperation(value = "查询数据视图权限拦截器")
	public ResponseModel findAll() {
		try {
			List<String> authInterceptors = this.dataAuthInterceptorService.findAll();
			// The list holds plain strings, so it goes through buildHttpResult, which takes no
			// property paths.
			return this.buildHttpResult(authInterceptors);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}
}
