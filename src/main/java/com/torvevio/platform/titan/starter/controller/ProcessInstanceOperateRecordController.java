/*
 * One read-only endpoint under v1/titan/instance/records returns the operation records of a
 * process instance via ProcessInstanceOperateRecordService. Errors are logged and turned into an
 * exception response.
 */
package com.torvevio.platform.titan.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.titan.starter.entity.ProcessInstanceOperateRecordEntity;
import com.torvevio.platform.titan.starter.service.ProcessInstanceOperateRecordService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 流程实例操作记录功能业务模型的MVC Controller层实现
 */
@Api(tags = "流程实例操作记录功能业务模型的MVC Controller层实现")
@RestController
@RequestMapping("v1/titan/instance/records")
public class ProcessInstanceOperateRecordController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessInstanceOperateRecordController.class);

	@Autowired
	private ProcessInstanceOperateRecordService processInstanceOperateRecordService;

	/**
	 * 根据流程实例ID查询操作信息
	 *
	 * @param processInstanceId 流程实例ID
	 * @return 操作实体集合
	 */
	@GetMapping("findDetailsByProcessInstanceId")
	@ApiOperation(value = "根据流程实例ID查询操作信息", notes = "除了已执行的操作，还包括待执行的任务节点")
	public ResponseModel findDetailsByProcessInstanceId(@RequestParam(name = "processInstanceId")
															@ApiParam(value = "流程实例ID") String processInstanceId) {
		// @ApiParam omits required=true, but @RequestParam is required by default, so Spring
		// rejects a request without processInstanceId before this method runs.
		try {
			// The service returns a Set, so the order of records in the response is whatever that
			// set's iteration order is.
			Set<ProcessInstanceOperateRecordEntity> records = processInstanceOperateRecordService
					.findDetailsByProcessInstanceId(processInstanceId);
			// operator and processTemplateNode are the property names passed to buildHttpResultW
			// for the records.
			return super.buildHttpResultW(records, new String[]{"operator", "processTemplateNode"});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

}
