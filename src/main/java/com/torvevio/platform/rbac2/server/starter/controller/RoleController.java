/*
 * Exposes HTTP endpoints under /v1/rbac/roles for creating, updating, enabling, disabling,
 * deleting and looking up roles, and forwards each request to RoleService. Every handler wraps its
 * work in a try block. A RuntimeException is logged with its stack trace and turned into the
 * response built by buildHttpResultForException, so the client receives an error response instead
 * of a raised exception. Successful results go back through BaseController's buildHttpResult or
 * buildHttpResultW. The only state is the injected service and the static logger, so no call order
 * between endpoints is required.
 */
package com.torvevio.platform.rbac2.server.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.rbac2.server.starter.dto.RoleConditionDto;
import com.torvevio.platform.rbac2.server.starter.entity.RoleEntity;
import com.torvevio.platform.rbac2.server.starter.service.RoleService;
import com.google.common.collect.Lists;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Role的控制层管理
 * 
 */
@RestController("Rbac2RoleController")
@RequestMapping(value = "/v1/rbac/roles")
public class RoleController extends BaseController {
	
	/**
	 * Injected by Spring; all persistence and role rules live in this service, and the controller
	 * only adapts requests and responses around it.
	 */
	@Autowired
	private RoleService roleService;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(RoleController.class);
	
	/**
	 * 添加一个角色信息
	 * 
	 * @param role role信息
	 * @return
	 */
	@ApiOperation("添加一个角色信息")
	@RequestMapping(value = "", method = RequestMethod.POST)
	public ResponseModel createRole(@RequestBody @ApiParam(value="role", name="新建的角色对象")RoleEntity role) {
		try {
			// A missing body is rejected here before the service is called.
			// IllegalArgumentException is a RuntimeException, so the catch below returns it as an
			// error response.
			if (role == null) {
				throw new IllegalArgumentException("role info not be null!");
			}
			RoleEntity currentRole = roleService.create(role);
			return buildHttpResultW(currentRole);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * 修改一个指定的角色信息，注意配置在roles.sDeny属性的信息不能进行修改操作。且指定的一个角色只能修改角色的comment信息
	 * 
	 * @param role role信息
	 * @return
	 */
	@ApiOperation("修改一个指定的角色信息，注意配置在roles.sDeny属性的信息不能进行修改操作。且指定的一个角色只能修改角色的comment信息")
	@RequestMapping(value = "", method = RequestMethod.PATCH)
	public ResponseModel updateRole(@RequestBody @ApiParam(value="role", name="修改的角色对象")RoleEntity role) {
		try {
			// Unlike createRole there is no null check here, so any validation of the incoming
			// role, such as which fields may change, happens inside RoleService.update and
			// surfaces through the catch.
			RoleEntity currentRole = roleService.update(role);
			return buildHttpResultW(currentRole);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * 重新启用某一个指定的角色信息
	 * 
	 * @param roleIds 角色的唯一标识的数组形式
	 * @return
	 */
	@ApiOperation("重新启用某一个指定的角色信息")
	@RequestMapping(value = "/enable", method = RequestMethod.POST)
	public ResponseModel enableRole(@RequestBody String[] roleIds) {
		try {
			// roleIds arrive as a JSON array in the request body, for example ["r1","r2"]. On
			// success the response carries no data.
			roleService.enable(roleIds);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	/**
	 * 禁用某一个指定的角色信息（相当于删除）<br/>
	 * 只是系统中不能真正的删除某一个角色，只能是将这个角色作废掉或者恢复正常状态
	 * 
	 * @param roleIds 角色的唯一标识的数组形式
	 * @return
	 */
	@ApiOperation("禁用某一个指定的角色信息（相当于删除）<br>只是系统中不能真正的删除某一个角色，只能是将这个角色作废掉或者恢复正常状态")
	@RequestMapping(value = "/disable", method = RequestMethod.POST)
	public ResponseModel disableRole(@RequestBody String[] roleIds) {
		try {
			// Roles are switched to a disabled state through the service rather than removed, so
			// enableRole can reverse this call.
			roleService.disable(roleIds);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 根据角色技术编码删除（只能删除无绑定关系的角色）
	 * @param roleIds
	 * @return
	 */
	@ApiOperation("根据角色技术编码删除（只能删除无绑定关系的角色）")
	@PostMapping("/deleteByIds")
	public ResponseModel deleteByIds(@ApiParam("角色编码数组") @RequestParam(name="roleIds") String[] roleIds) {
		try {
			// Unlike enable and disable, the ids come from the roleIds request parameter rather
			// than the body. Any refusal, for example a role that is still bound, arrives as a
			// RuntimeException handled below.
			this.roleService.deleteByIds ( roleIds );
			return buildHttpResult ();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	/**
	 * 根据角色名称，或则角色编码，或则角色编码查询角色信息 （角色名称支持模糊查询）
	 * 
	 * @param pageable
	 * @param conditions
	 * @return
	 */
	@ApiOperation("根据角色名称，或则角色编码，或则角色编码查询角色信息 （角色名称支持模糊查询）")
	@GetMapping("/findByConditions")
	public ResponseModel findByConditions(@ApiParam("分页参数") @PageableDefault(size = 50) Pageable pageable,
				RoleConditionDto conditions) {
		try {
			// When the client sends no paging values, the page size defaults to 50. The condition
			// fields are bound from query parameters into RoleConditionDto.
			Page<RoleEntity> roles = roleService.findByConditions(conditions, pageable);
			// The page is passed together with the "parent" argument, so paged results and the id
			// lookup below are built the same way.
			return buildHttpResultW(roles, "parent");
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 根据id查询详情信息,多个信息
	 */
	@GetMapping("/findDetailsByIds")
	@ApiOperation(value = "根据id查询详情信息,多个信息")
	public ResponseModel findDetailsByIds(@RequestParam(name = "ids") @ApiParam("主键ID，可以传入多个") String[] ids) {
		try {
			// A null array returns an empty success response without calling the service.
			if (ids == null) {
				return buildHttpResult();
			}
			// The array is copied into a list because the service takes a collection.
			Set<RoleEntity> roles = roleService.findDetailsByIds(Lists.newArrayList(ids));
			return buildHttpResultW(roles, "parent");
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * Looks up roles by code within the caller's tenant only. The tenant is never taken from the
	 * request.
	 */
	@ApiOperation("根据角色编码查询(支持多个)")
	@GetMapping("/findByCodes")
	public ResponseModel findByCode(@ApiParam("角色编码数组") @RequestParam(name = "roleCodes") String[] roleCodes) {
		try {
			if (roleCodes == null) {
				return buildHttpResult();
			}
			// The tenant code comes from the current request context via TenantUtils, so the same
			// codes can resolve to different roles for different tenants.
			String tenantCode = TenantUtils.getTenantCode();
			Set<RoleEntity> roles = roleService.findDetailsByCodes(tenantCode, Lists.newArrayList(roleCodes));
			return buildHttpResultW(roles);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
