/*
 * REST endpoints under v1/titan/instance/msgs that save a message on a process instance and list
 * an instance's messages, both backed by ProcessInstanceMsgService. Exceptions are logged and
 * returned as an exception response.
 */
package com.torvevio.platform.titan.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceMsgEntity;
import com.torvevio.platform.titan.starter.service.ProcessInstanceMsgService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程实例留言记录功能业务模型的MVC Controller层实现
 */
@RestController
@RequestMapping("v1/titan/instance/msgs")
@Api(tags = "流程实例留言记录功能业务模型的MVC Controller层实现")
public class ProcessInstanceMsgController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessInstanceMsgController.class);

	@Autowired
	private ProcessInstanceMsgService processInstanceMsgService;

	/**
	 * 根据流程实例ID查询留言记录
	 *
	 * @param processInstanceId 流程实例ID
	 * @return 留言记录集合
	 */
	@GetMapping("findByProcessInstanceId")
	@ApiOperation(value = "根据流程实例ID查询留言记录", notes = "根据留言时间顺序排序，以树形结构返回")
	public ResponseModel findByProcessInstanceId(@RequestParam(name = "processInstanceId")
										   @ApiParam(value = "流程实例ID", required = true) String processInstanceId) {
		try {
			// Ordering and nesting are left to the service; the controller forwards the list
			// exactly as returned.
			List<ProcessInstanceMsgEntity> msgs = this.processInstanceMsgService.findByProcessInstanceId(processInstanceId);
			// Unlike create, this uses buildHttpResult with no property-name array, so the list
			// takes the plain response path of the base controller.
			return super.buildHttpResult(msgs);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 保存留言记录
	 *
	 * @param msg 留言实体
	 * @return 留言记录
	 */
	@PostMapping("")
	@ApiOperation(value = "保存留言记录")
	public ResponseModel create(@RequestBody ProcessInstanceMsgEntity msg) {
		try {
			// The principal from the base controller is passed alongside the message, so the
			// service receives the caller's identity separately from whatever the body contains.
			Principal principal = this.getPrincipal();
			ProcessInstanceMsgEntity msgEntity = this.processInstanceMsgService.create(msg, principal);
			// The saved entity returned by the service is what the client receives, passed with an
			// empty property-name array.
			return super.buildHttpResultW(msgEntity, new String[]{});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}
}
