/*
 * Answers read-only role queries on the same /v1/rbac/roles base path as RoleController, so the
 * mapped sub-paths of the two controllers must not overlap. Most lookups take the tenant from
 * TenantUtils and ask RoleVoCacheService for RoleVo sets. findByIgnoreRoles instead intersects the
 * given codes with the role list configured in RbacCustomProperties. Errors are caught as
 * RuntimeException and returned through buildHttpResultForException.
 */
package com.torvevio.platform.rbac2.server.starter.controller;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.rbac2.sdk.config.RbacCustomProperties;
import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.sdk.vo.RoleVo;
import com.google.common.collect.Sets;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/v1/rbac/roles")
public class RoleVoController extends BaseController {

	/**
	 * Provides the configured list returned by getIgnoreMethodCheckRoles, which findByIgnoreRoles
	 * reads.
	 */
	@Autowired
	private RbacCustomProperties rbacCustomProperties;
	/**
	 * Every RoleVo lookup here goes through this service, always with the tenant code as its first
	 * argument.
	 */
	@Autowired
	private RoleVoCacheService roleVoCacheService;

	private static final Logger LOGGER = LoggerFactory.getLogger(RoleVoController.class);

	/**
	 * 获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等
	 * @param account 指定的人员数据编号
	 * @return {@link RoleVo}
	 */
	@ApiOperation(value = "获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等", 
		notes = "获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等,因为有主副岗位之分，在查询用户的角色用于权限验证时，岗位绑定的角色只会查询主岗位绑定的角色，用户角色维护时，则返回用户所有岗位绑定的角色")
	@RequestMapping(value = "/findByAccount", method = RequestMethod.GET)
	public ResponseModel findByAccount(
		@ApiParam(value = "指定的人员数据编号")
		@RequestParam String account) {
		try {
			// The account is resolved only within the caller's current tenant.
			String tenantCode = TenantUtils.getTenantCode();
			Set<RoleVo> roles = this.roleVoCacheService.findByTenantCodeAndUserAccount(tenantCode, account);
			return buildHttpResult(roles);
		} catch(RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("根据当前登录用户，查询当前用户具有的角色。这些角色包括了所有来源于上层业务模块的角色绑定")
	@GetMapping("/findByCurrentUser")
	public ResponseModel findByCurrentUser(Principal principal) {
		try {
			String tenantCode = TenantUtils.getTenantCode();
			// The principal's name is used as the account, so this returns the same as
			// findByAccount for the caller's own account. A null principal makes getName throw a
			// NullPointerException, which is caught and returned as an error response.
			Set<RoleVo> roles = this.roleVoCacheService.findByTenantCodeAndUserAccount(tenantCode, principal.getName());
			return buildHttpResult(roles);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("根据角色编码与租户编号查询角色信息：注意只查询当前操作者所在租户的范围")
	@GetMapping("/findByRoleCodes")
	public ResponseModel findByTenantCodeAndRoleCodes(
			@ApiParam("可以传入的多个角色业务编号") @RequestParam("roleCodes") String[] roleCodes) {
		try {
			String tenantCode = TenantUtils.getTenantCode();
			// Converting to a HashSet drops duplicate codes; for example, ["A","A","B"] is queried
			// as {A,B}.
			Set<RoleVo> roles = roleVoCacheService.findByTenantCodeAndRoleCodes(tenantCode, Sets.newHashSet(roleCodes));
			return buildHttpResult(roles);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 该方法给定一批角色名，系统会返回这批角色名中，是否有一个或者多个角色拥有管理员性质的角色。而判定具有超级管理员性质角色的用户会被返回
	 *
	 * @param roleCodes 当前需要验证的是否具有本地超级管理员
	 * @return {@link ResponseModel}
	 */
	@ApiOperation(value = "该方法给定一批角色名，系统会返回这批角色名中，是否有一个或者多个角色拥有管理员性质的角色。而判定具有超级管理员性质角色的用户会被返回", 
		notes = "获取指定用户已拥有的角色信息，包括自己绑定的，所属组织机构的，所属用户组的，甚至第三方系统的，等等")
	@GetMapping("/findByIgnoreRoles")
	public ResponseModel findByIgnoreRoles(
			@ApiParam("当前需要验证的是否具有本地超级管理员") @RequestParam(name = "roleCodes") String[] roleCodes) {
		try {
			// A null or empty array fails here with an IllegalArgumentException, which the catch
			// turns into an error response.
			Validate.isTrue(roleCodes != null && roleCodes.length > 0, "要进行判定的角色信息必须传入");
			// Builds a view of the codes present in both sets. For example, configured
			// {ADMIN,ROOT} and requested [ADMIN,USER] give {ADMIN}.
			Sets.SetView<String> intersections = Sets.intersection(Sets.newHashSet(this.rbacCustomProperties.getIgnoreMethodCheckRoles()), Sets.newHashSet(roleCodes));
			// If no requested code is in the configured list, the response is an empty success
			// with no data.
			if (intersections == null || intersections.isEmpty()) {
				return buildHttpResult();
			}
			// The matching codes are copied out of the set view into a JSONArray, which becomes
			// the response payload.
			JSONArray results = new JSONArray();
			for (String item : intersections) {
				results.add(item);
			}
			return buildHttpResult(results);
		} catch (RuntimeException e) {
			// Unlike the other handlers, this catch does not log before building the error
			// response.
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("查询角色树状关系（树形的查询暂时不能使用，有需求后再进行完善）")
	@GetMapping("/findRoleTree")
	public ResponseModel findRoleTree() {
		try {
			String tenantCode = TenantUtils.getTenantCode();
			// Returns the role set for the whole current tenant. No other filter is applied.
			Set<RoleVo> roles = roleVoCacheService.findRoleTree(tenantCode);
			return buildHttpResult(roles);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
