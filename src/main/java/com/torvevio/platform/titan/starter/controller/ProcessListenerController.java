/*
 * REST endpoints under v1/titan/listeners for creating, updating, enabling or disabling, and paged
 * searching of process listeners, each delegating to ProcessListenerService. Handlers share one
 * pattern: call the service, build a response from its result, and on any exception log it and
 * return an exception response.
 */
package com.torvevio.platform.titan.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.titan.starter.entity.ProcessListenerEntity;
import com.torvevio.platform.titan.starter.service.ProcessListenerService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程监听器功能业务模型的MVC Controller层实现
 */
@RestController
@RequestMapping("v1/titan/listeners")
@Api(tags = "流程监听器功能业务模型的MVC Controller层实现")
public class ProcessListenerController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessListenerController.class);
	
	@Autowired
	private ProcessListenerService processListenerService;

	/**
	 * 创建流程监听器
	 *
	 * @return 操作结果
	 */
	@PostMapping("")
	@ApiOperation(value = "创建流程监听器")
	public ResponseModel create(@RequestBody ProcessListenerEntity processListener) {
		try {
			// The request object is replaced by the service's return value, so the response
			// carries what the service produced, not what the client sent.
			processListener = this.processListenerService.create(processListener);
			return super.buildHttpResultW(processListener, new String[]{});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 更新流程监听器
	 *
	 * @param processListener 监听器实体
	 * @return 操作结果
	 */
	@PatchMapping("")
	@ApiOperation(value = "更新流程监听器")
	public ResponseModel update(@RequestBody ProcessListenerEntity processListener) {
		try {
			// As in create, the parameter is reassigned to the service result before it is
			// serialized.
			processListener = this.processListenerService.update(processListener);
			return super.buildHttpResultW(processListener, new String[]{});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 切换状态
	 *
	 * @param id    ID
	 * @param state 状态：0=禁用1=启用
	 * @return 操作结果
	 */
	@PatchMapping("/handleState")
	@ApiOperation(value = "切换状态")
	public ResponseModel handleState(@RequestParam(name = "id")
										 @ApiParam(value = "ID", required = true) String id,
									 @RequestParam(name = "state")
										 @ApiParam(value = "状态：0=禁用1=启用", required = true) Integer state) {
		try {
			// state is forwarded as received; the controller itself does not check that it is 0 or
			// 1, and only a bare result is returned on success.
			this.processListenerService.handleState(id, state);
			return super.buildHttpResult();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 条件查询监听器
	 *
	 * @param processListener 查询条件载体
	 * @param pageable        分页载体
	 * @return 查询结果
	 */
	@GetMapping("findByConditions")
	@ApiOperation(value = "条件查询监听器")
	public ResponseModel findByConditions(@ApiParam(value = "查询条件载体") ProcessListenerEntity processListener,
										  @PageableDefault(50) Pageable pageable) {
		// The listener is not a request body here: Spring binds its fields from query parameters,
		// so fields not given in the query stay at the entity's defaults.
		try {
			// @PageableDefault(50) sets the page size when the request has no size parameter; with
			// Spring Data's default zero-based pages, ?page=1 asks for records 51 to 100.
			Page<ProcessListenerEntity> page = this.processListenerService.findByConditions(processListener,
					pageable);
			return super.buildHttpResultW(page, new String[]{});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

}
