/*
 * Exposes pre-rule endpoints under /v1/dataAuthPreRuleEntitys, a path without the nebula segment
 * the sibling controllers use. These endpoints save the pre-rules of a data permission and query
 * them by id, code, name or owning permission code. Each handler calls
 * DataAuthPreRuleEntityService, passes the result to buildHttpResultW with one of a few
 * property-path arrays, and logs, then converts, any RuntimeException. The chosen array decides
 * which associations the response names: detail queries use the two constants, while plain lookups
 * pass little or nothing.
 */
package com.torvevio.platform.core.controller.dauth;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.dauth.DataAuthPreRuleEntity;
import com.torvevio.platform.core.service.dauth.DataAuthPreRuleEntityService;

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
@RequestMapping("/v1/dataAuthPreRuleEntitys")
public class DataAuthPreRuleEntityController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(DataAuthPreRuleEntityController.class);
	@Autowired
	private DataAuthPreRuleEntityService dataAuthPreRuleEntityService;
	/**
	 * Paths for single-rule detail lookups: the owning permission, its pre-auth items and each
	 * item's type.
	 */
	private static final String[] COMMON_PROPS = new String[] { "dataAuth", "preAuthItems", "preAuthItems.authType" };
	/**
	 * Same as COMMON_PROPS plus preAuthItems.values; save and the detail query over a permission's
	 * whole rule set use it, so those set responses name item values that the single-rule lookups
	 * by id or code do not.
	 */
	private static final String[] DETAILS_PROPS = new String[] { "dataAuth", "preAuthItems", "preAuthItems.authType",
			"preAuthItems.values" };

	@ApiOperation(value = "创建数据权限前置规则")
	@PostMapping(value = "")
	public ResponseModel save(@RequestParam("dataAuthCode") String dataAuthCode,
			@RequestBody @ApiParam(name = "dataAuthPreRuleEntity", value = "创建数据权限前置规则") Set<DataAuthPreRuleEntity> dataAuthPreRules) {
		try {
			// The owning permission is identified by its code (dataAuthCode), not by an id as in
			// the horizontal and interceptor controllers.
			Set<DataAuthPreRuleEntity> current = this.dataAuthPreRuleEntityService.save(dataAuthCode, dataAuthPreRules);
			return this.buildHttpResultW(current, DETAILS_PROPS);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "按照DataAuthPreRuleEntity实体中的（id）主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@RequestMapping(value = { "/findDetailsById" }, method = { RequestMethod.GET })
	public ResponseModel findDetailsById(@RequestParam("id") @ApiParam("主键") String id) {
		try {
			DataAuthPreRuleEntity result = this.dataAuthPreRuleEntityService.findDetailsById(id);
			return this.buildHttpResultW(result, COMMON_PROPS);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "按照DataAuthPreRuleEntity实体中的（code）编码进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
	@RequestMapping(value = { "/findDetailsByCode" }, method = { RequestMethod.GET })
	public ResponseModel findDetailsByCode(@RequestParam("code") @ApiParam("编码code") String code) {
		try {
			DataAuthPreRuleEntity result = this.dataAuthPreRuleEntityService.findDetailsByCode(code);
			return this.buildHttpResultW(result, COMMON_PROPS);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "按照DataAuthPreRuleEntity实体中的（name）前置规则名称进行查询")
	@RequestMapping(value = { "/findByNameAndAuthCode" }, method = { RequestMethod.GET })
	public ResponseModel findByNameAndAuthCode(@RequestParam("name") @ApiParam("前置规则名称") String name,
			@RequestParam("authCode") @ApiParam("数据权限code") String authCode) {
		try {
			DataAuthPreRuleEntity result = this.dataAuthPreRuleEntityService.findByNameAndAuthCode(name, authCode);
			// Passes an array holding one empty path, rather than a named association or an empty
			// array.
			return this.buildHttpResultW(result, new String[] { "" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "按照DataAuthPreRuleEntity实体中的（code）前置规则code编码进行查询")
	@RequestMapping(value = { "/findByCode" }, method = { RequestMethod.GET })
	public ResponseModel findByCode(@RequestParam("code") @ApiParam("前置规则code编码") String code) {
		try {
			DataAuthPreRuleEntity result = this.dataAuthPreRuleEntityService.findByCode(code);
			return this.buildHttpResultW(result, new String[] { "" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "按照DataAuthPreRuleEntity实体中的数据权限（code）数据权限code编码进行查询")
	@RequestMapping(value = { "/findByDataViewAuthCode" }, method = { RequestMethod.GET })
	public ResponseModel findByDataAuthCode(@RequestParam("code") @ApiParam("数据权限code编码") String code) {
		try {
			Set<DataAuthPreRuleEntity> results = this.dataAuthPreRuleEntityService.findByDataAuthCode(code);
			return this.buildHttpResultW(results, new String[] { "dataAuth" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "按照DataAuthPreRuleEntity实体中的数据权限（code）数据权限code编码进行查询")
	@RequestMapping(value = { "/findDetailsByDataViewAuthCode" }, method = { RequestMethod.GET })
	public ResponseModel findDetailsByDataAuthCode(@RequestParam("code") @ApiParam("数据权限code编码") String code) {
		try {
			Set<DataAuthPreRuleEntity> results = this.dataAuthPreRuleEntityService.findDetailsByDataAuthCode(code);
			return this.buildHttpResultW(results, DETAILS_PROPS);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpResultForException(e);
		}
	}
}
