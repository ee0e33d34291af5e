/*
 * Provides a GET endpoint at /v1/tasks/findByInstanceId that lists the tasks of one transaction
 * instance. The instanceId parameter is passed unchanged to
 * TransactionTaskService.findByInstanceId, and the returned set is wrapped by buildHttpResultW
 * from BaseController. A RuntimeException is logged and mapped to an error response instead.
 */
package com.torvevio.platform.tcc.server.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.tcc.common.pojo.TransactionTask;
import com.torvevio.platform.tcc.server.service.TransactionTaskService;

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

@RestController
@RequestMapping(value = "/v1/tasks")
public class TransactionTaskTestController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionTaskTestController.class);

	@Autowired
	private TransactionTaskService transactionTaskService;

	@ApiOperation(value = "该方法按照指定的tcc事务实例编号，查询这个事务实例按时间顺序产生的实例任务信息、请注意，这些实例任务可能存在于内存，也可能存在于持久层，这取决于事务实例的完成状态")
	@GetMapping(value = "/findByInstanceId")
	public ResponseModel findByInstanceId(
			@RequestParam(value = "instanceId") @ApiParam(name = "instanceId", value = "指定的tcc事务实例的id编号") String instanceId) {

		Set<TransactionTask> tasks = null;
		try {
			// The tasks appear in the response in the iteration order of whatever Set
			// implementation the service returns.
			tasks = this.transactionTaskService.findByInstanceId(instanceId);
			return this.buildHttpResultW(tasks);
		} catch (RuntimeException e) {
			// Logging happens here because the exception is swallowed into the response and not
			// rethrown.
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}
	
}
