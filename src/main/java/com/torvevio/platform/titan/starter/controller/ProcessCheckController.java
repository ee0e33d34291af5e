/*
 * REST endpoints under v1/titan/process/checks that run a process check for a template and read
 * back the stored check records. Every handler delegates to the injected ProcessCheckRecordService
 * and builds its response through the BaseController helpers. Any exception is logged and turned
 * into an exception response instead of being thrown on to Spring.
 */
package com.torvevio.platform.titan.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.titan.starter.entity.ProcessCheckRecordEntity;
import com.torvevio.platform.titan.starter.service.ProcessCheckRecordService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.List;
import java.util.Map;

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
 * 流程检测功能业务模型的MVC Controller层实现
 */
@RestController
@Api(tags = "流程检测功能业务模型的MVC Controller层实现")
@RequestMapping("v1/titan/process/checks")
public class ProcessCheckController extends BaseController {
	/**
	 * Shared by all three handlers to log the message and full stack trace before a failure is
	 * converted into a response.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessCheckController.class);

	@Autowired
	private ProcessCheckRecordService processCheckRecordService;

	/**
	 * 流程检测
	 *
	 * @param templateId 模版ID
	 * @param assignment 发起人
	 * @param variables  参数集合
	 * @return 操作结果
	 */
	@PostMapping("")
	@ApiOperation(value = "流程检测")
	public ResponseModel checkProcess(@RequestParam(name = "templateId")
										  @ApiParam(value = "模版ID", required = true) String templateId,
									  @RequestParam(name = "assignment")
										  @ApiParam(value = "发起人", required = true) String assignment,
									  @RequestBody Map<String, Object> variables) {
		try {
			// The caller's identity comes from the base controller's getPrincipal and is handed to
			// the service along with the template ID, the initiator and the variables map read
			// from the JSON body.
			Principal principal = this.getPrincipal();
			ProcessCheckRecordEntity record = this.processCheckRecordService.checkProcess(templateId, assignment,
					variables, principal);
			// findDetailById passes the same three property names, so a record returned right
			// after a check and one fetched later by its ID go through buildHttpResultW the same
			// way.
			return super.buildHttpResultW(record, new String[]{"processCheckRecordItems", "createUser", "processTemplate"});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 根据模版ID查询流程检测记录
	 *
	 * @param templateId 模版ID
	 * @return 操作结果
	 */
	@GetMapping("findByTemplateId")
	@ApiOperation(value = "根据模版ID查询流程检测记录")
	public ResponseModel findByTemplateId(@RequestParam(name = "templateId")
											  @ApiParam(value = "模版ID", required = true) String templateId) {
		try {
			List<ProcessCheckRecordEntity> records = this.processCheckRecordService.findByTemplateId(templateId);
			// An empty name array is passed here, unlike the single-record endpoints, so the list
			// goes through buildHttpResultW without the item, user or template property names.
			return super.buildHttpResultW(records, new String[]{});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 查询流程检测详情
	 *
	 * @param id ID
	 * @return 操作结果
	 */
	@GetMapping("findDetailById")
	@ApiOperation(value = "查询流程检测详情")
	public ResponseModel findDetailById(@RequestParam(name = "id")
											@ApiParam(value = "ID", required = true) String id) {
		try {
			ProcessCheckRecordEntity record = this.processCheckRecordService.findDetailById(id);
			return super.buildHttpResultW(record, new String[]{"processCheckRecordItems", "createUser", "processTemplate"});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}
}
