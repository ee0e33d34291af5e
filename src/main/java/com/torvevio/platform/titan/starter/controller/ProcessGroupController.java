/*
 * REST endpoints under /v1/titan/process/groups to create, update, delete and list process groups
 * through ProcessGroupService. Each handler catches only RuntimeException, logs it and returns an
 * exception response; Errors are not caught and propagate to Spring.
 */
package com.torvevio.platform.titan.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.titan.starter.entity.ProcessGroupEntity;
import com.torvevio.platform.titan.starter.service.ProcessGroupService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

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
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/titan/process/groups")
@Api(value = "流程分组接口", tags = "流程分组接口")
public class ProcessGroupController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessGroupController.class);
	@Autowired
	private ProcessGroupService processGroupService;

	@PostMapping("")
	@ApiOperation(value = "创建分组")
	public ResponseModel create(@RequestBody ProcessGroupEntity group) {
		try {
			// The entity returned by the service, not the request object, is what goes into the
			// response, so values set during saving reach the client.
			ProcessGroupEntity dbGroup = this.processGroupService.create(group);
			return super.buildHttpResultW(dbGroup, new String[] {});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@PatchMapping("")
	@ApiOperation(value = "更新分组")
	public ResponseModel update(@RequestBody ProcessGroupEntity group) {
		try {
			// PATCH sends the whole group object to the service; which of its fields are applied
			// is decided there.
			ProcessGroupEntity updatedGroup = this.processGroupService.update(group);
			return super.buildHttpResultW(updatedGroup, new String[] {});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@DeleteMapping("deleteById")
	@ApiOperation(value = "根据ID删除分组")
	public ResponseModel deleteById(String id) {
		try {
			this.processGroupService.deleteById(id);
			return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@GetMapping("")
	@ApiOperation(value = "查询所有分组")
	public ResponseModel findAll() {
		try {
			List<ProcessGroupEntity> groups = this.processGroupService.findAll();
			// Only the list endpoint passes processTemplates to buildHttpResultW; create and
			// update pass an empty array.
			return super.buildHttpResultW(groups, new String[] {"processTemplates"});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}
}
