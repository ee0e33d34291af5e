/*
 * Exposes one GET endpoint that looks up the basic record of a transaction instance by its uuid.
 * The lookup is delegated to TransactionInstanceExtService.findByUuid, and the instance it returns
 * is wrapped by the inherited buildHttpResultW helper. A RuntimeException from the service is
 * logged and converted by buildHttpResultForException instead.
 */
package com.torvevio.platform.tcc.server.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.tcc.common.pojo.TransactionInstance;
import com.torvevio.platform.tcc.server.starter.service.ext.TransactionInstanceExtService;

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
@RequestMapping(value = "/v1/transactionInstances")
public class TransactionInstanceController extends BaseController {

	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionInstanceController.class);

	@Autowired
	private TransactionInstanceExtService transactionInstanceExtService;

	/**
	 * Served at GET /v1/transactionInstances/findById, and the uuid query parameter is required.
	 */
	@ApiOperation(value = "根据当前tcc事务实例的id编号，查询事务实例的基本信息")
	@GetMapping(value = "/findById")
	public ResponseModel findById(
			@RequestParam(value = "uuid") @ApiParam(name = "uuid", value = "指定的tcc事务实例的id编号") String uuid) {

		TransactionInstance transactionInstance = null;
		try {
			// The field has the extended interface type, but only the inherited findByUuid is used
			// here.
			transactionInstance = this.transactionInstanceExtService.findByUuid(uuid);
			return this.buildHttpResultW(transactionInstance);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}
}
