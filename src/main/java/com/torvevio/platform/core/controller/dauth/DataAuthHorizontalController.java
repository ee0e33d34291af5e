/*
 * Serves /v1/nebula/dataViewAuthHorizontals, saving the horizontal rules of one data permission
 * and reading them back by permission code through DataAuthHorizontalService; failures are logged
 * and then converted by buildHttpResultForException.
 */
package com.torvevio.platform.core.controller.dauth;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.dauth.DataAuthHorizontalEntity;
import com.torvevio.platform.core.service.dauth.DataAuthHorizontalService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({ "/v1/nebula/dataViewAuthHorizontals" })
public class DataAuthHorizontalController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(DataAuthHorizontalController.class);
	@Autowired
	private DataAuthHorizontalService dataAuthHorizontalService;

	@PostMapping("")
	@ApiOperation("保存横向数据权限")
	public ResponseModel save(@RequestParam @ApiParam("权限ID") String authId,
			@RequestBody @ApiParam("横向权限数据") Set<DataAuthHorizontalEntity> horizontals) {
		try {
			// The permission is named by the authId query parameter while the rule set arrives in
			// the body; the saved set the service returns is built with the permission, relations,
			// pre-rule and type paths.
			Set<DataAuthHorizontalEntity> authHorizontals = this.dataAuthHorizontalService.save(authId, horizontals);
			return this.buildHttpResultW(authHorizontals,
					new String[] { "dataAuth", "authRelations", "preRule", "authType" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "根据数据权限编码code，获取横向权限详情")
	@RequestMapping(value = { "/findDetailsByAuthCode" }, method = { RequestMethod.GET })
	public ResponseModel findDetailsByAuthCode(
			@ApiParam(name = "根据数据权限编码code，获取横向权限详情") @RequestParam("authCode") String authCode) {
		try {
			Set<DataAuthHorizontalEntity> authHorizontals = this.dataAuthHorizontalService
					.findDetailsByAuthCode(authCode);
			// The detail query adds authRelations.relation to the paths save uses, reaching one
			// level further into each relation.
			return this.buildHttpResultW(authHorizontals,
					new String[] { "dataAuth", "authRelations", "preRule", "authType", "authRelations",
							"authRelations.relation" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}
}
