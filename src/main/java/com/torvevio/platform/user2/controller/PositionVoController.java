/*
 * REST endpoints under /v1/user/positions that switch a user's main position and look up positions
 * by tenant, user, account, code, status or org code. Most handlers read the tenant code from
 * TenantUtils for the current request, pass it with the request values to the injected
 * PositionVoService, and wrap the result with BaseController's buildHttpResult helpers.
 * changePosition and findMainPositionByUserId take no tenant code. In every handler a
 * RuntimeException is logged and converted by buildHttpResultForException, so callers receive an
 * error ResponseModel rather than a propagated exception.
 */
package com.torvevio.platform.user2.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.user2.sdk.service.position.PositionVoService;
import com.torvevio.platform.user2.sdk.vo.PositionVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/v1/user/positions")
public class PositionVoController extends BaseController {
	/**
	 * One logger shared by all handlers; each catch block logs the message with the full stack
	 * trace before building the error response.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(PositionVoController.class);
	/**
	 * Every handler delegates its lookup or update to this service; the controller adds only
	 * tenant resolution and response wrapping.
	 */
	@Autowired
	private PositionVoService positionService;
	
	@ApiOperation("切换岗位")
	@PostMapping("changePosition")
	public ResponseModel changePosition(
			@RequestParam(name = "positionId")
			@ApiParam(name = "positionId", value = "岗位id", required = true) String positionId,
			@RequestParam(name = "userId")
			@ApiParam(name = "userId", value = "指定的用户ID", required = true) String userId)
	{
		try {
			// No tenant code is passed here, so the service receives only the two request
			// parameters as given.
			positionService.changeMainPosition(positionId,userId);
			return super.buildHttpResult();
		} catch(RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			// buildHttpResultForException turns the caught exception into the response body, and
			// the same pattern repeats in each handler below.
			return super.buildHttpResultForException(e);
		}
	}
	
	@ApiOperation("查询指定租户下，那些缓存中的根岗位节点（")
	@GetMapping(value = "/findByParentNull")
	public ResponseModel findByParentNull(){
		try {
			// The tenant comes from the request context, not from a parameter, so clients cannot
			// query another tenant through this endpoint.
			String tenantCode = TenantUtils.getTenantCode();
			Set<PositionVo> positions = positionService.findByTenantCodeAndParentNull(tenantCode);
			return super.buildHttpResult(positions);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}
	
	@ApiOperation("根据登陆人关联的岗位查询岗位")
	@GetMapping(value = "/findByPrincipal")
	public ResponseModel findByPrincipal(){
		try {
			String tenantCode = TenantUtils.getTenantCode();
			// The account comes from the security context via findAccount, so the result depends
			// on who is signed in, with "admin" as the fallback when no authentication is present.
			Set<PositionVo> positions = positionService.findByTenantCodeAndUserAccount(tenantCode, findAccount());
			return super.buildHttpResult(positions);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@ApiOperation("预制控件查询，查询用户岗位相关信息")
	@GetMapping(value = "/findByUserId")
	public ResponseModel findByUserId(
			@ApiParam(name = "userId", value = "用户id")
			@RequestParam(value = "userId") String userId){
		try {
			String tenantCode = TenantUtils.getTenantCode();
			Set<PositionVo> position = positionService.findByTenantCodeAndUserId(tenantCode, userId);
			return super.buildHttpResult(position);
		} catch(RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@ApiOperation("预制控件查询，查询用户岗位相关信息")
	@GetMapping(value = "/findByUserAccount")
	public ResponseModel findByUserAccount(
			@ApiParam(name = "userAccount", value = "用户账号")
			@RequestParam(value = "userAccount") String userAccount){
		try {
			String tenantCode = TenantUtils.getTenantCode();
			// Calls the same service method as findByPrincipal, but takes the account from the
			// query string instead of the signed-in principal.
			Set<PositionVo> position = positionService.findByTenantCodeAndUserAccount(tenantCode, userAccount);
			return super.buildHttpResult(position);
		} catch(RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@ApiOperation("根据岗位编码查询")
	@GetMapping("findByCode")
	public ResponseModel findByCode(@RequestParam @ApiParam("岗位编码") String code){
		try {
			String tenantCode = TenantUtils.getTenantCode();
			PositionVo  position = positionService.findByTenantCodeAndPositionCode(tenantCode, code);
			return super.buildHttpResult(position);
		} catch(RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}
	
	@ApiOperation("根据状态查询岗位")
	@GetMapping("findByStatus")
	public ResponseModel findByStatus(@RequestParam(required = false) @ApiParam(value = "状态") Integer status) {
		try {
			String tenantCode = TenantUtils.getTenantCode();
			Set<PositionVo> positions =  positionService.findByTenantCodeAndStatus(tenantCode,status);
			return super.buildHttpResult(positions);
		} catch(RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}
	
	@ApiOperation("根据组织编码相关信息（包括组织，职级，用户）")
	@GetMapping("findByOrgCode")
	public ResponseModel findByOrgCode(@RequestParam(required = true) @ApiParam(value = "组织编码") String orgCode) {
		try {
			// orgCode is copied into positionCode, then wrapped as a one-element array because the
			// service method takes an array of org codes; for example, orgCode "A01" becomes
			// {"A01"}.
			String positionCode = orgCode;
			String tenantCode = TenantUtils.getTenantCode();
			Set<PositionVo> positions = positionService.findByTenantCodeAndOrgCodes(tenantCode,new String[]{positionCode});
			// Passes the names "users" and "children" to buildHttpResultW, as
			// findByParentNullForTree does, unlike the plain buildHttpResult used by the other
			// lookups.
			return super.buildHttpResultW(positions,"users","children");
		} catch(RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	@ApiOperation("查询主岗位")
	@GetMapping(value = "findMainPositionByUserId")
	public ResponseModel findMainPositionByUserId(@RequestParam @ApiParam(value = "用户id")String userId){
		try{
			// Looks up by user id alone, with no tenant code, and returns a single String instead
			// of a set.
			String positionCode = positionService.findMainPositionByUserId(userId);
			return super.buildHttpResultW(positionCode);
		}catch (RuntimeException e){
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}
	
	@ApiOperation("该方法返回当前请求者所在租户中，从根岗位开始的所有岗位、用户、自岗位的关联信息——以树形结构的方式")
	@GetMapping(value = "/findByParentNullForTree")
	public ResponseModel findByParentNullForTree() {
		try {
			String tenantCode = TenantUtils.getTenantCode();
			Set<PositionVo> positions = positionService.findByTenantCodeAndParentNullForTree(tenantCode);
			return super.buildHttpResultW(positions,"users","children");
		} catch(RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * Returns the authenticated principal's name, or "admin" if there is no security context or no
	 * Authentication; findByPrincipal is its only caller.
	 */
	private String findAccount() {
		String account = "admin";
		SecurityContext securityContext = SecurityContextHolder.getContext();
		if (securityContext != null) {
			Authentication authentication = securityContext.getAuthentication();
			if (authentication != null) {
				// getName() is used as the account value that findByTenantCodeAndUserAccount
				// matches against.
				account = authentication.getName();
			}
		}
		return account;
	}
}
