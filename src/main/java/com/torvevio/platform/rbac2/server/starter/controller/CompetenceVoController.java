/*
 * Exposes read-only HTTP GET endpoints under /v1/rbac/competences that return sets of CompetenceVo
 * for menus, buttons and URL resources. Every handler follows the same path: it binds the request
 * parameters, sometimes reads the tenant code through TenantUtils, makes one call to the injected
 * CompetenceVoService, and wraps the resulting set with the inherited buildHttpResult. Any
 * RuntimeException from that work is logged and turned into an error response by
 * buildHttpResultForException, so the client gets a ResponseModel rather than a servlet error. The
 * controller keeps no per-request state of its own, only the logger and the service reference.
 */
package com.torvevio.platform.rbac2.server.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.rbac2.sdk.service.CompetenceVoService;
import com.torvevio.platform.rbac2.sdk.vo.CompetenceVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/v1/rbac/competences")
public class CompetenceVoController extends BaseController {

	/**
	 * Shared by all handlers; each passes the exception as the last argument, so the stack trace
	 * is logged along with the message.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(CompetenceVoController.class);

	/**
	 * Field injection means Spring sets this after construction, and every handler dereferences
	 * it, so the controller only works when created by the Spring container.
	 */
	@Autowired
	private CompetenceVoService competenceVoService;

	/**
	 * 控制器api，用于根据当前登录用户，查询给定的一组URL访问地址中，那些访问地址是可用的
	 * 
	 * @param resources
	 *                    需要检查的一组URL访问地址
	 * @param httpRequest
	 *                    当前请求（未使用）
	 */
	@ApiOperation(value = "该方法按照当前登录用户，查询给定的一组URL访问地址中，那些访问地址是可用的。")
	@RequestMapping(value = "/findByUrlResource", method = RequestMethod.GET)
	public ResponseModel findByUrlResource(
			@RequestParam(name = "resources") @ApiParam(name = "resources", value = "") String[] resources,
			HttpServletRequest httpRequest) {
		// resources is required, so a request without it is rejected by Spring during binding and
		// never reaches this block; repeated parameters or a comma-separated value such as
		// resources=/a,/b both bind to a two-element array.
		try {
			// No tenant or account is passed here; identifying the current user is left entirely
			// to the service method.
			Set<CompetenceVo> results = competenceVoService.findByResourcesAndCurrentAccount(resources);
			return buildHttpResult(results);
		} catch (RuntimeException e) {
			// Only RuntimeException is caught; an Error escapes this handler and goes to Spring's
			// own handling.
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 控制器api，用于根据按钮Code查询绑定的接口信息
	 * 
	 * @param buttonCode
	 *                   指定的按钮的业务编号信息
	 */
	@ApiOperation(value = "根据按钮Code查询绑定的接口信息")
	@GetMapping("/findByButtonCode")
	public ResponseModel findByButtonCode(
			@RequestParam(name = "buttonCode") @ApiParam(name = "buttonCode", value = "指定的按钮的业务编号信息") String buttonCode) {
		try {
			// The button code is forwarded unchanged, with no checking in the controller.
			Set<CompetenceVo> competenceVos = competenceVoService.findByButtonCode(buttonCode);
			return buildHttpResult(competenceVos);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			// The same catch-log-wrap pattern as the other handlers, so every endpoint reports
			// failures in one response shape.
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 控制器api，按照当前租户，根据显示和状态查询顶级的功能信息（包含按钮数据）
	 * 
	 * @param viewItem
	 *                   是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的
	 * @param status
	 *                   状态信息，1：正常；0：禁用（可不传）
	 */
	@ApiOperation(value = "根据显示和状态查询顶级的菜单详情信息，返回的数据包含按钮数据(从顶级菜单开始算起)")
	@GetMapping("/findByViewItemAndStatusAndParentNull")
	public ResponseModel findByViewItemAndStatusAndParentNull(
			@ApiParam("是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的") @RequestParam(name = "viewItem") Boolean viewItem,
			@ApiParam("状态信息，1：正常；0：禁用") @RequestParam(name = "status", required = false) Integer status) {
		// viewItem binds from values such as true or 1 to Boolean.TRUE; status is optional, so
		// omitting it passes null to the service, while status=0 passes 0.
		try {
			// The tenant code is fetched in the controller and passed explicitly, unlike the
			// current-user endpoints, which pass none.
			String tenantCode = TenantUtils.getTenantCode();
			Set<CompetenceVo> competenceVos = competenceVoService.findByViewItemAndStatusAndParentNull(viewItem,
					tenantCode, status);
			return buildHttpResult(competenceVos);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 控制器api，按照当前租户，根据显示和状态查询顶级的功能信息（包含按钮数据）
	 * 
	 * @param viewItem
	 *                   是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的
	 * @param status
	 *                   状态信息，1：正常；0：禁用（可不传）
	 */
	@ApiOperation(value = "根据显示和状态查询顶级的菜单详情信息，返回的数据包含按钮数据(从顶级菜单开始算起)")
	@GetMapping("/findByViewItemAndStatusAndNullParent")
	public ResponseModel findByViewItemAndStatusAndNullParent(
			@ApiParam("是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的") @RequestParam(name = "viewItem") Boolean viewItem,
			@ApiParam("状态信息，1：正常；0：禁用") @RequestParam(name = "status", required = false) Integer status) {
		// Same parameters and tenant lookup as findByViewItemAndStatusAndParentNull, but the call
		// goes to a separate service method, so any difference between the two endpoints is
		// decided in the service.
		try {
			String tenantCode = TenantUtils.getTenantCode();
			Set<CompetenceVo> competenceVos = competenceVoService.findByViewItemAndStatusAndNullParent(viewItem,
					tenantCode, status);
			return buildHttpResult(competenceVos);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 控制器api，该方法按照当前操作者，解析出当前用户所能够访问的一组功能信息。
	 * 
	 * @param viewItem
	 *                    是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的
	 */
	@ApiOperation(value = " 该方法按照当前操作者所拥有的一个或者多个角色信息的code信息，"
			+ "1.对当前用户的角色名称与yml配置的管理员角色信息取交集，判定是否具有管理员角色,"
			+ "如果具有管理员权限，该接口直接返回约定的null"
			+ "2.如果当前用户的角色没有包含管理员权限，那么就会查询当前用户所拥有的所有功能集注：这里可能会存在当前用户还未分配功能权限的情况，"
			+ "如果在这里没有发现功能集competences有值，那么这里就会返回一个空的功能数组"
			+ "3.查询指定父级功能下，能够被这些角色访问的viewItem为true的，处于正常状态的功能注：此方法包含按钮的信息整合", notes = "如果没有传入parentId信息，则认为是针对根级功能做以上查询。并且只显示状态正确的那些功能")
	@RequestMapping(value = "/findByViewItemAndCurrentUser", method = RequestMethod.GET)
	public ResponseModel findByViewItemAndCurrentUser(
			@RequestParam(name = "viewItem") @ApiParam(name = "viewItem", value = "是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的") Boolean viewItem) {
		// Only viewItem is sent; which roles and tenant apply is worked out by the service from
		// the current account, not from request parameters.
		try {
			Set<CompetenceVo> competenceVos = competenceVoService.findByViewItemAndCurrentAccount(viewItem);
			return buildHttpResult(competenceVos);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 控制器api，该方法按照当前租户和指定的一组角色信息，查询这些角色已绑定的功能信息
	 * 
	 * @param viewItem
	 *                     是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的
	 * @param roleCodes
	 *                     指定的角色code（可以是多个）
	 * @param status
	 *                     状态（1正常/0禁用），这个状态信息不用必须，如果不传入则表示无论功能处于何种状态，都满足查询要求
	 */
	@ApiOperation(value = "查询指定的角色roleCode查询已绑定的功能信息，且这些功能状态符合查询的要求，"
			+ "注：1.该接口会对当前用户的角色名称与yml配置的管理员角色信息取交集，判定是否具有管理员角色,"
			+ "如果具有管理员权限，该接口直接返回约定的null"
			+ "2.如果当前用户的角色没有包含管理员权限，那么就会查询当前用户所拥有的所有功能集注：这里可能会存在当前用户还未分配功能权限的情况，"
			+ "如果在这里没有发现功能集competences有值，那么这里就会返回一个空的功能数组"
			+ "3.查询指定父级功能下，能够被这些角色访问的viewItem为true的，处于正常状态的功能")
	@RequestMapping(value = "/findByRoleCodesAndStatus", method = RequestMethod.GET)
	public ResponseModel findByRoleCodesAndStatus(
			@RequestParam(name = "viewItem") @ApiParam(name = "viewItem", value = "是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的") Boolean viewItem,
			@RequestParam(name = "roleCodes") @ApiParam(name = "roleCodes", value = "指定的角色name（可以是多个），如是ADMIN、VISITOR") String[] roleCodes,
			@RequestParam(name = "status", required = false) @ApiParam(name = "status", value = "状态（1正常/0禁用），这个状态信息不用必须，如果不传入则表示无论功能处于何种状态，都满足查询要求", required = false) Integer status) {
		// roleCodes is required; roleCodes=ADMIN,VISITOR binds to a two-element array, which is
		// passed with the tenant code and the possibly null status.
		try {
			String tenantCode = TenantUtils.getTenantCode();
			Set<CompetenceVo> competenceVos = competenceVoService.findByViewItemAndRoleCodesAndStatus(viewItem,
					tenantCode, roleCodes, status);
			return buildHttpResult(competenceVos);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 控制器api，该方法按照当前租户和指定的一组角色信息，查询这些角色已绑定的功能信息
	 * 
	 * @param viewItem
	 *                     是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的
	 * @param roleCodes
	 *                     指定的角色code（可以是多个）
	 * @param status
	 *                     状态（1正常/0禁用），这个状态信息不用必须，如果不传入则表示无论功能处于何种状态，都满足查询要求
	 */
	@ApiOperation(value = "查询指定的角色roleCode查询已绑定的功能信息，且这些功能状态符合查询的要求，"
			+ "注：1.该接口会对当前用户的角色名称与yml配置的管理员角色信息取交集，判定是否具有管理员角色,"
			+ "如果具有管理员权限，该接口直接返回约定的null"
			+ "2.如果当前用户的角色没有包含管理员权限，那么就会查询当前用户所拥有的所有功能集注：这里可能会存在当前用户还未分配功能权限的情况，"
			+ "如果在这里没有发现功能集competences有值，那么这里就会返回一个空的功能数组"
			+ "3.查询指定父级功能下，能够被这些角色访问的viewItem为true的，处于正常状态的功能")
	@RequestMapping(value = "/findByViewItemAndRoleCodesAndStatusForTenant", method = RequestMethod.GET)
	public ResponseModel findByViewItemAndRoleCodesAndStatusForTenant(
			@RequestParam(name = "viewItem") @ApiParam(name = "viewItem", value = "是否是功能菜单上的功能栏目1：需要显示的；0：不需要显示的") Boolean viewItem,
			@RequestParam(name = "roleCodes") @ApiParam(name = "roleCodes", value = "指定的角色name（可以是多个），如是ADMIN、VISITOR") String[] roleCodes,
			@RequestParam(name = "status", required = false) @ApiParam(name = "status", value = "状态（1正常/0禁用），这个状态信息不用必须，如果不传入则表示无论功能处于何种状态，都满足查询要求", required = false) Integer status) {
		// Takes the same arguments in the same order as findByRoleCodesAndStatus but calls
		// findByViewItemAndRoleCodesAndStatusForTenant, so any difference in results comes from
		// the service.
		try {
			String tenantCode = TenantUtils.getTenantCode();
			Set<CompetenceVo> competenceVos = competenceVoService.findByViewItemAndRoleCodesAndStatusForTenant(
					viewItem, tenantCode, roleCodes, status);
			return buildHttpResult(competenceVos);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

}
