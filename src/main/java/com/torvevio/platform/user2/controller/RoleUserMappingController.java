/*
 * Exposes HTTP endpoints under /v1/user/roleUserMapping that bind, rebind and unbind role-to-user
 * mappings and page through them. The write endpoints take the tenant code from TenantUtils rather
 * than from the request, then delegate to RoleUserMappingService. Every endpoint handles results
 * the same way. A normal return gives the BaseController success result. Any RuntimeException is
 * logged with its stack trace and returned as an error ResponseModel instead of propagating, while
 * checked exceptions are not caught here. The query endpoint passes no tenant code of its own.
 */
package com.torvevio.platform.user2.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.user2.entity.RoleUserMappingEntity;
import com.torvevio.platform.user2.sdk.dto.RoleUserMappingConditionDto;
import com.torvevio.platform.user2.service.user.RoleUserMappingService;
import com.google.common.collect.Lists;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("RoleUserMappingController")
@RestController("User2RoleUserMappingController")
@RequestMapping(value = "/v1/user/roleUserMapping")
public class RoleUserMappingController extends BaseController {

	/**
	 * Field injection supplies the service, and every endpoint delegates all binding and lookup
	 * logic to it.
	 */
	@Autowired
	private RoleUserMappingService roleUserMappingService;

	private static final Logger LOGGER = LoggerFactory.getLogger(RoleUserMappingController.class);

	/**
	 * 给指定的用户账号信息，绑定角色（只能是当前操作者所在的tenantCode中）
	 * 
	 * @param userId    用户技术编号
	 * @param roleCodes 给定的角色编码
	 * @return 执行结果
	 */
	@ApiOperation(value = "给指定的用户账号信息，绑定角色（只能是当前操作者所在的tenantCode中）")
	@PostMapping(value = "/bindUserRoles")
	public ResponseModel bindUserRoles(@RequestParam(value = "userId") @ApiParam(value = "用户技术编号信息") String userId, @RequestParam(value = "roleCodes") @ApiParam(value = "给定的角色编码") String[] roleCodes) {
		try {
			// The tenant is never a request parameter; it is resolved from the current context, so
			// the binding targets whatever tenant TenantUtils reports for the caller.
			String tenantCode = TenantUtils.getTenantCode();
			this.roleUserMappingService.bindUserRoles(tenantCode, userId, roleCodes);
			return super.buildHttpResult();
		} catch (RuntimeException e) {
			// Logging happens before conversion because the returned ResponseModel is built from
			// the exception and the stack trace is kept only in the log.
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 给指定的用户account重新进行角色（多个）绑定，也就是说以前的绑定信息就失效了，按照最新给定的角色编码进行绑定
	 * 
	 * @param userId    用户技术编号
	 * @param roleCodes 给定的角色编码（多个）
	 * @return 执行结果信息
	 */
	@ApiOperation(value = "给指定的用户account重新进行角色（多个）绑定，也就是说以前的绑定信息就失效了，按照最新给定的角色编码进行绑定")
	@PostMapping(value = "/reBindUserRoles")
	public ResponseModel reBindUserRoles(@RequestParam(value = "userId") @ApiParam(value = "用户技术编号信息") String userId, @RequestParam(value = "roleCodes") @ApiParam(value = "给定的角色编码（多个）") String[] roleCodes) {
		try {
			// The same context lookup as in bindUserRoles, so the old bindings that get replaced
			// are those within the caller's tenant.
			String tenantCode = TenantUtils.getTenantCode();
			this.roleUserMappingService.reBindUserRoles(tenantCode, userId, roleCodes);
			return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 给指定的角色重新进行用户（多个）绑定，也就是说以前的绑定信息就失效了，按照最新给定的用户编码进行绑定
	 *
	 * @param roleCode 给定的角色编码
	 * @param userIds  用户技术编号（多个）
	 * @return 执行结果信息
	 */
	@ApiOperation(value = "给指定的角色重新进行用户（多个）绑定，也就是说以前的绑定信息就失效了，按照最新给定的用户编码进行绑定")
	@PostMapping(value = "/reBindRoleUsers")
	public ResponseModel reBindRoleUsers(@RequestParam(value = "roleCode") @ApiParam(value = "给定的角色编码") String roleCode, @RequestParam(value = "userIds") @ApiParam(value = "用户技术编号信息(多个)") String[] userIds) {
		try {
			String tenantCode = TenantUtils.getTenantCode();
			// The service takes a List, so the request array is copied into an ArrayList first;
			// for example userIds a,b becomes a two-element list in the same order.
			this.roleUserMappingService.reBindRoleUsers(tenantCode, roleCode, Lists.newArrayList(userIds));
			return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 根据指定的角色信息，解除该角色和用户的所有直接绑定
	 *
	 * @param roleCode 给定的角色编码
	 * @return 执行结果信息
	 */
	@ApiOperation(value = "根据指定的角色信息，解除该角色和用户的所有直接绑定")
	@PostMapping(value = "/unBindRole")
	public ResponseModel unBindRole(@RequestParam(value = "roleCode") @ApiParam(value = "给定的角色编码") String roleCode) {
		try {
			// The role is resolved within the caller's tenant, so only that tenant's direct
			// bindings for the code are removed.
			String tenantCode = TenantUtils.getTenantCode();
			this.roleUserMappingService.unBindRole(tenantCode, roleCode);
			return super.buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 根据设定的条件，进行的角色映射分页查询
	 *
	 * @param condition 查询条件
	 * @param pageable  分页参数
	 * @return 所有给定条件下的角色映射信息
	 */
	@ApiOperation(value = "根据设定的条件，进行的角色映射分页查询")
	@GetMapping(value = "/findByConditions")
	public ResponseModel findByConditions(@ApiParam(name = "userVo", value = "查询条件") RoleUserMappingConditionDto condition, @PageableDefault(50) Pageable pageable) {
		// Without paging parameters the page size defaults to 50 through @PageableDefault; the
		// condition object is bound from the query string.
		try {
			// Unlike the write endpoints, no tenant code is passed here, so the page reflects only
			// what the condition and the service apply.
			Page<RoleUserMappingEntity> page = this.roleUserMappingService.findByConditions(pageable, condition);
			// The page is passed together with the names positions, groups and orgs to
			// buildHttpResultW.
			return super.buildHttpResultW(page, "positions", "groups", "orgs");
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

}
