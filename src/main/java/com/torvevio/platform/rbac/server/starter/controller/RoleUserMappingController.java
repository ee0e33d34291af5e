/*
 * Exposes two POST endpoints under /v1/nebula/roleUserMapping that bind role codes to a user
 * account, either adding to its bindings or replacing them. Both hand their parameters straight to
 * RoleUserMappingService. Each logs any RuntimeException and converts it through
 * buildHttpResultForException.
 */
package com.torvevio.platform.rbac.server.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.RoleUserMappingService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/nebula/roleUserMapping")
public class RoleUserMappingController extends BaseController {

	@Value("${rbac.ignoreMethodCheckRoles:ADMIN}")
	private String[] ignoreMethodCheckRoles;

	@Autowired
	private RoleUserMappingService roleUserMappingService;

	private static final Logger LOGGER = LoggerFactory.getLogger(RoleUserMappingController.class);

	/**
	 * account and roleCodes are both required. A value such as roleCodes=R1,R2 is split on commas
	 * into two codes.
	 */
	@ApiOperation("按照指定的用户编号，为用户绑定角色信息")
	@PostMapping("/bindUserRoles")
	public ResponseModel bindUserRoles(
			@ApiParam(name = "account", value = "指定的用户账号", required = true) @RequestParam(name = "account") String account,
			@ApiParam(name = "roleCodes", value = "指定的角色编码数组", required = true) @RequestParam(name = "roleCodes") String[] roleCodes) {
		try {
			roleUserMappingService.bindUserRoles(account, roleCodes);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * roleCodes is required here, so a client cannot send this rebind without codes. The rebind
	 * endpoints of the position and user-group controllers do accept omitted codes.
	 */
	@ApiOperation("给指定id的用户重新进行角色绑定，也就是说以前的绑定信息就失效了，按照最新给定的角色编码进行角色绑定")
	@PostMapping("/reBindUserRoles")
	public ResponseModel reBindUserRoles(
			@ApiParam(name = "account", value = "指定的用户账号", required = true) @RequestParam(name = "account") String account,
			@ApiParam(name = "roleCodes", value = "指定的角色编码数组", required = true) @RequestParam(name = "roleCodes") String[] roleCodes) {
		try {
			roleUserMappingService.reBindUserRoles(account, roleCodes);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
