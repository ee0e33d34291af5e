/*
 * Exposes HTTP endpoints under /v1/nebula/rolePositionMapping that link roles (by id) to positions
 * (by code) and list positions by how they relate to a role. Each handler hands its request
 * parameters unchanged to RolePositionMappingService and wraps the outcome with BaseController
 * helpers. A RuntimeException from the service is logged with its stack trace and turned into a
 * response by buildHttpResultForException instead of propagating. PATCH endpoints change mappings
 * and return no payload; GET endpoints return a Set or a Page of PositionVo.
 */
package com.torvevio.platform.rbac.server.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.RolePositionMappingService;
import com.torvevio.platform.user.common.vo.PositionVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/nebula/rolePositionMapping")
public class RolePositionMappingController extends BaseController {

	@Autowired
	private RolePositionMappingService rolePositionMappingService;

	/**
	 * Spring splits the comma-separated property into this array; with no property set it holds
	 * the single element ADMIN.
	 */
	@Value("${rbac.ignoreMethodCheckRoles:ADMIN}")
	private String[] ignoreMethodCheckRoles;

	private static final Logger LOGGER = LoggerFactory.getLogger(RolePositionMappingController.class);

	/**
	 * Both parameters are required, so Spring rejects a request missing either one before this
	 * method runs, and the catch below never sees that case. A single value such as
	 * positionCodes=P1,P2 is split on commas into two codes, just as two repeated positionCodes
	 * parameters are.
	 */
	@ApiOperation("将指定角色绑定一个或多个岗位")
	@PatchMapping("bindPositions")
	public ResponseModel bindPositions(@RequestParam @ApiParam("角色id") String roleId,
			@RequestParam @ApiParam("当前要绑定的一个或多个岗位编码") String[] positionCodes) {
		try {
			rolePositionMappingService.bindPositions(roleId, positionCodes);
			return buildHttpResult();
		} catch (RuntimeException e) {
			// Only RuntimeException is caught. Passing e as the last argument keeps the stack
			// trace in the log even when getMessage() returns null.
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("解除指定角色和一个或多个岗位的绑定关系")
	@PatchMapping("unbindPositions")
	public ResponseModel unbindPositions(@RequestParam @ApiParam("角色id") String roleId,
			@RequestParam @ApiParam("当前要解绑的一个或多个岗位编码") String[] positionCodes) {
		try {
			rolePositionMappingService.unbindPositions(roleId, positionCodes);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * Unlike bindPositions, positionCodes is optional here, so an omitted parameter reaches the
	 * service as null; the service decides what a null or empty list means for the role's existing
	 * positions.
	 */
	@ApiOperation("将指定角色重新绑定一个或多个岗位")
	@PatchMapping("rebindPositions")
	public ResponseModel rebindPositions(@RequestParam @ApiParam("角色id") String roleId,
			@RequestParam(required = false) @ApiParam("当前要绑定的一个或多个岗位编码") String[] positionCodes) {
		try {
			rolePositionMappingService.rebindPositions(roleId, positionCodes);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("将指定岗位绑定一个或多个角色")
	@PatchMapping("bindPositionRoles")
	public ResponseModel bindPositionRoles(@RequestParam @ApiParam("岗位编码") String positionCode,
			@RequestParam @ApiParam("当前要绑定的一个或多个角色id") String[] roleIds) {
		try {
			rolePositionMappingService.bindPositionRoles(positionCode, roleIds);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("将指定岗位解除一个或多个角色的绑定")
	@PatchMapping("unbindPositionRoles")
	public ResponseModel unbindPositionRoles(@RequestParam @ApiParam("岗位编码") String positionCode,
			@RequestParam @ApiParam("当前要解绑定的一个或多个角色id") String[] roleIds) {
		try {
			rolePositionMappingService.unbindPositionRoles(positionCode, roleIds);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * roleIds is optional, so it may reach the service as null, mirroring rebindPositions with the
	 * roles of position and role swapped.
	 */
	@ApiOperation("将指定岗位重新绑定一个或多个角色")
	@PatchMapping("rebindPositionRoles")
	public ResponseModel rebindPositionRoles(@RequestParam @ApiParam("岗位编码") String positionCode,
			@RequestParam(required = false) @ApiParam("当前要绑定的一个或多个角色id") String[] roleIds) {
		try {
			rolePositionMappingService.rebindPositionRoles(positionCode, roleIds);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * Clients must send the request names exactly as given, including rebinRoleId. Per the
	 * parameter docs, roleId is the role being replaced and rebinRoleId is its replacement for the
	 * listed position codes. All three parameters are required.
	 */
	@ApiOperation("将指定岗位重新绑定一个或多个角色")
	@PatchMapping("rebindPositionsById")
	public ResponseModel rebindPositionsById(@RequestParam("roleId")@ApiParam("被替换的角色主键") String roleId,
												   @RequestParam("rebinRoleId")@ApiParam("替换的角色主键") String rebinRoleId,
												   @RequestParam("positionCodes")@ApiParam("需要替换的岗位编码") String[] positionCodes) {
		try {
			rolePositionMappingService.rebindPositionsById(roleId,rebinRoleId,positionCodes);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * The URL path is findPositionsByRoleId, not the method name. The Set goes through plain
	 * buildHttpResult(result), not the buildHttpResultW variant the paged queries use.
	 */
	@ApiOperation("根据角色ID查询直接关联的岗位")
	@GetMapping("findPositionsByRoleId")
	public ResponseModel findByRoleId(@ApiParam("指定的角色编号")
										   @RequestParam("roleId") String roleId) {
		try {
			Set<PositionVo> result = rolePositionMappingService.findByRoleId(roleId);
			return buildHttpResult(result);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * name and userName are optional and arrive as null when absent. Pageable is built from page,
	 * size and sort; size defaults to 50 and page to 0, so ?roleId=R1&page=2 asks for the third
	 * block of 50, items 100 to 149.
	 */
	@ApiOperation("根据角色ID查询直接关联的岗位")
	@GetMapping("findPageByRoleId")
	public ResponseModel findPageByRoleId(@ApiParam("指定的角色编号")
									   @RequestParam("roleId") String roleId,
									   @ApiParam("角色名称")
									   @RequestParam(name = "name",required = false) String name,
									   @ApiParam("用户名称")
									   @RequestParam(name = "userName",required = false) String userName,
									   @ApiParam(name = "pageable", value = "分页信息")
											   @PageableDefault(50) Pageable pageable) {
		try {
			Page<PositionVo> result = rolePositionMappingService.findPageByRoleId(roleId, name, userName, pageable);
			return buildHttpResultW(result, new String[0]);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("根据角色ID查询没有关联该角色的岗位")
	@GetMapping("findNotBindRole")
	public ResponseModel findNotBindRole(@ApiParam("指定的角色主键")
												   @RequestParam("roleId") String roleId,
												   @ApiParam("角色名称")
												   @RequestParam(name = "name",required = false) String name,
												   @ApiParam("用户名称")
												   @RequestParam(name = "userName",required = false) String userName,
														   @ApiParam(name = "pageable", value = "分页信息")
														   @PageableDefault(50) Pageable pageable) {
		try {
			Page<PositionVo> result = rolePositionMappingService.findNotBindRole(roleId, name, userName,pageable);
			// findNotBindAnyRole passes these same four names, while findPageByRoleId passes an
			// empty array; keep the two lists in step if both listings should be shaped alike.
			return buildHttpResultW(result, new String[]{"organization", "users", "positionLevel", "parent"});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * Takes no roleId; only the optional filters and paging reach the service.
	 */
	@ApiOperation("查询没有绑定任何角色的职位")
	@GetMapping("findNotBindAnyRole")
	public ResponseModel findNotBindAnyRole(@ApiParam("角色名称")
									  @RequestParam(name = "name",required = false) String name,
									  @ApiParam("用户名称")
									  @RequestParam(name = "userName",required = false) String userName,
									  @ApiParam(name = "pageable", value = "分页信息") @PageableDefault(50) Pageable pageable) {
		try {
			Page<PositionVo> result = rolePositionMappingService.findNotBindAnyRole(name, userName, pageable);
			return buildHttpResultW(result, new String[]{"organization", "users", "positionLevel", "parent"});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

}
