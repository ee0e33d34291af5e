/*
 * Serves the RBAC settings at /v1/nebula/rbac/setting: GET reads them through
 * RbacSettingService.findRbacSetting and PATCH hands a changed RbacSettingVo to update, each
 * returning the service's value wrapped by buildHttpResultW.
 */
package com.torvevio.platform.rbac.server.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.RbacSettingService;
import com.torvevio.platform.rbac.server.vo.RbacSettingVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * rbac环境设置
 */

@RestController
@Api(tags = "rbac环境设置控制类")
@RequestMapping("/v1/nebula/rbac/setting")
public class RbacSettingController extends BaseController {
	private static final Logger LOGGER = LoggerFactory.getLogger(RbacSettingController.class);
	@Autowired
	private RbacSettingService rbacSettingService;

	@PatchMapping("")
	@ApiOperation(value = "更新rbac环境设置")
	public ResponseModel update(@RequestBody RbacSettingVo setting) {
		try {
			// The body is forwarded as is, and the setting the service returns, not the request
			// body, is what the caller receives.
			RbacSettingVo rbacSetting =  rbacSettingService.update(setting);
			return buildHttpResultW(rbacSetting);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}

	}

	@GetMapping("")
	@ApiOperation(value = "获取rbac环境设置")
	public ResponseModel findRbacSetting() {
		try {
			RbacSettingVo rbacSetting =  rbacSettingService.findRbacSetting();
			return buildHttpResultW(rbacSetting);
		} catch (RuntimeException e) {
			return buildHttpResultForException(e);
		}
	}
}
