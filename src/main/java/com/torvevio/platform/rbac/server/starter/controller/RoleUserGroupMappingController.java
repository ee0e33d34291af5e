/*
 * Exposes HTTP endpoints under /v1/nebula/roleUserGroupMapping that bind, unbind and rebind roles
 * and user groups from either side, and list the groups bound to a role code. Each handler passes
 * its parameters straight to RoleUserGroupMappingService. It logs any RuntimeException and
 * converts it with buildHttpResultForException. Request parameter names differ between endpoints,
 * so a client must use the exact name each one declares.
 */
package com.torvevio.platform.rbac.server.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.RoleUserGroupMappingService;
import com.torvevio.platform.user.common.vo.UserGroupVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/nebula/roleUserGroupMapping")
public class RoleUserGroupMappingController extends BaseController {

	@Autowired
	private RoleUserGroupMappingService roleUserGroupMappingService;

	/**
	 * Uses the same property and ADMIN default as the other mapping controllers.
	 */
	@Value("${rbac.ignoreMethodCheckRoles:ADMIN}")
	private String[] ignoreMethodCheckRoles;

	private static final Logger LOGGER = LoggerFactory.getLogger(RoleUserGroupMappingController.class);

	/**
	 * The request parameter is groupCodes, not the userGroupCodes named in the Java parameter and
	 * the docs. A client sending userGroupCodes gets a missing-parameter rejection before this
	 * method runs.
	 */
	@ApiOperation("用户组与角色绑定")
	@PatchMapping("/bindUserGroups")
	public ResponseModel bindUserGroups(@ApiParam(name = "roleId", value = "角色id") @RequestParam("roleId") String roleId,
			@ApiParam(name = "userGroupCodes", value = "用户组编码") @RequestParam("groupCodes") String[] userGroupCodes) {
		try {
			roleUserGroupMappingService.bindUserGroups(roleId, userGroupCodes);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * With no explicit names, Spring takes roleId and userGroupCodes from the Java parameter
	 * names. That works only while those names are kept in the compiled class.
	 */
	@ApiOperation("解除指定角色和用户组的绑定关系")
	@PatchMapping("/unbindUserGroups")
	public ResponseModel unbindUserGroups(@RequestParam @ApiParam("角色id") String roleId,
			@RequestParam @ApiParam("用户组编码") String[] userGroupCodes) {
		try {
			roleUserGroupMappingService.unbindUserGroups(roleId, userGroupCodes);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * Mapped as POST rather than PATCH. userGroupCodes is optional, so an omitted parameter
	 * reaches reBindUserGroup as null.
	 */
	@ApiOperation("给指定id的角色重新进行用户组绑定，按照最新给定的用户组进行绑定")
	@PostMapping("/reBindUserGroups")
	public ResponseModel reBindUserGroups(
			@ApiParam(name = "roleId", value = "角色Id") @RequestParam(name = "roleId") String roleId,
			@ApiParam(name = "userGroupCodes", value = "用户组编码可以不传或者传空", required = false) @RequestParam(name = "userGroupCodes", required = false) String[] userGroupCodes) {
		try {
			roleUserGroupMappingService.reBindUserGroup(roleId, userGroupCodes);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("将指定用户组绑定一个或多个角色")
	@PatchMapping("/bindUserGroupRoles")
	public ResponseModel bindUserGroupRoles(@RequestParam @ApiParam("用户组编码") String userGroupCode,
			@RequestParam @ApiParam("一个或多个角色ID") String[] roleIds) {
		try {
			roleUserGroupMappingService.bindUserGroupRoles(userGroupCode, roleIds);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("解除指定用户组与角色的绑定关系")
	@PatchMapping("/unbindUserGroupRoles")
	public ResponseModel unbindUserGroupRoles(@RequestParam @ApiParam("用户组编码") String userGroupCode,
			@RequestParam @ApiParam("一个或多个角色ID") String[] roleIds) {
		try {
			roleUserGroupMappingService.unbindUserGroupRoles(userGroupCode, roleIds);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * The request parameter here is roleCodes, while bindUserGroupRoles and unbindUserGroupRoles
	 * take roleIds. It is optional, so it may reach the service as null.
	 */
	@ApiOperation("给指定编码的用户组重新进行角色绑定，按照最新给定的角色进行绑定")
	@PostMapping("/reBindUserGroupRoles")
	public ResponseModel reBindUserGroupRoles(
			@ApiParam(name = "userGroupCode", value = "用户组编码") @RequestParam(name = "userGroupCode") String userGroupCode,
			@ApiParam(name = "roleCodes", value = "角色编码可以不传或者传空", required = false) @RequestParam(name = "roleCodes", required = false) String[] roleCodes) {
		try {
			roleUserGroupMappingService.reBindUserGroupRoles(userGroupCode, roleCodes);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * Looks up by role code, not by role id, and wraps the list with buildHttpResultW and an empty
	 * name array.
	 */
	@GetMapping("findUserGroupByRoleCode")
	@ApiOperation("根据角色编码查询绑定用户组")
	public ResponseModel findByRoleCode(@RequestParam("roleCode") @ApiParam(value = "角色编码")String roleCode){
		try {
			List<UserGroupVo> userGroups = roleUserGroupMappingService.findByRoleCode(roleCode);
			return buildHttpResultW(userGroups, new String[0]);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
