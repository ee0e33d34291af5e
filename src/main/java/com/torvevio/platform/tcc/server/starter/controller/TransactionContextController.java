/*
 * Serves a read-only HTTP endpoint that returns every context entry recorded for one transaction
 * instance. The request uuid goes straight to TransactionContextService.findAll, and the JSON
 * object it returns becomes the data of a successful ResponseModel. Any RuntimeException is logged
 * and turned into an error response by the inherited BaseController helper.
 */
package com.torvevio.platform.tcc.server.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.tcc.server.service.TransactionContextService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/transactionContexts")
public class TransactionContextController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionContextController.class);

	@Autowired
	private TransactionContextService transactionContextService;

	/**
	 * The uuid query parameter is required, so Spring rejects a request without it before this
	 * method runs.
	 */
	@ApiOperation(value = "通过tcc事务实例的id，取得当前事务实例的所有上下文信息")
	@GetMapping(value = "/findByInstanceId")
	public ResponseModel findByInstanceId(
			@RequestParam(value = "uuid") @ApiParam(name = "uuid", value = "根据当前tcc事务实例的id编号") String uuid) {
		try {
			JSONObject result = this.transactionContextService.findAll(uuid);
			// The success model is assembled by hand with response code E0, and the service result
			// is set as its data unchanged, whatever it holds.
			ResponseModel module = new ResponseModel();
			module.setSuccess(true);
			module.setResponseCode(ResponseCode.E0);
			module.setData(result);
			return module;
		} catch (RuntimeException e) {
			// Only runtime exceptions reach this handler. The full stack trace is logged here
			// because the exception is folded into the response and not rethrown.
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}
}
