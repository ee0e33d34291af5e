/*
 * Exposes position records over HTTP under /v1/nebula/position. Every handler hands its work to
 * the single injected PositionService and wraps the result with response builders inherited from
 * BaseController. Each handler follows the same path: bind the request parameters, call one
 * service method, and pass the result to buildHttpResultW or buildHttpResult, sometimes with an
 * array of relation names. On a RuntimeException it logs the exception and returns what
 * buildHttpResultForException builds instead. The controller keeps no state beyond the logger and
 * the service reference, so handlers can be called in any order.
 */
package com.torvevio.platform.user.web.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.vo.PositionSimpleVo;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description 岗位相关接口
 */
@RestController
@RequestMapping("/v1/nebula/position")
public class PositionController extends BaseController {
	/**
	 * Shared by every catch block, so each failure is logged with its message and full stack trace
	 * before it becomes a response.
	 */
	private static final Logger	LOGGER			= LoggerFactory.getLogger(PositionController.class);

	/**
	 * Spring injects this field and the class never assigns it, so every handler relies on
	 * injection having completed before the first request.
	 */
	@Autowired
	private PositionService		positionService;

	@ApiOperation(value = "按照条件搜索用户，不支持模糊查询", notes = "<strong>字段描述</strong><br>"
			+ "code:职位编码，用于等于匹配<br>" + "nameEqual:职位名称，用于等于匹配<br>" + "tstatus:职位状态，用于等于匹配<br>"
			+ "flag:编码、id是否查询集合范围内的标记，为1查询集合范围内，为0查询集合范围外<br>" + "ids:id集合<br>" + "codes:编码集合<br>"
			+ "name:职位名称，用户模糊匹配<br>" + "userName:用户名，用于模糊匹配<br>" + "positionLevel:职级id<br>" + "orgName:组织名称，用于模糊匹配")
	@GetMapping("/findByConditions")
	public ResponseModel findByConditions(@ApiParam(value = "查询条件,注：如果要用‘==‘匹配职位名称，传nameEqual", example = "{\n"
			+ "    \"code\": \"\",\n" + "    \"nameEqual\": \"\",\n" + "    \"tstatus\": \"\",\n" + "    \"flag\": \"\",\n"
			+ "    \"ids\": [],\n" + "    \"codes\": [],\n" + "    \"name\": \"\",\n" + "    \"userName\": \"\",\n"
			+ "    \"positionLevel\": ,\n" + "    \"orgName\": \"\"\n" + "  }") final Map<String, Object> conditions,
			@PageableDefault(50) Pageable pageable) {
		// Only RuntimeException is caught, here and in every other handler. An Error still leaves
		// the method, while any unchecked exception from the service becomes the value of
		// buildHttpResultForException.
		try {
			Page<PositionVo> page = positionService.findByConditions(conditions, pageable);
			return buildHttpResultW(page, new String[]{"organization", "parent", "positionLevel"});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * The detail lookup names organization, roles and parent. Unlike the search, it names roles
	 * and omits positionLevel.
	 */
	@ApiOperation(value = "根据ID查询岗位的详细信息，包括相关组织、角色、用户等")
	@GetMapping("/find/{positionId}")
	public ResponseModel findDetailsById(@PathVariable(name = "positionId") String positionId) {
		try {
			PositionVo positionVo = positionService.findDetailsById(positionId);
			return buildHttpResultW(positionVo, new String[]{"organization", "roles", "parent"});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("添加岗位")
	@PostMapping
	public ResponseModel create(@ApiParam("岗位相关信息") @RequestBody PositionVo position) {
		// The response carries the object the service returns, not the request body, so any values
		// the service sets on creation are visible to the caller.
		try {
			PositionVo positionVo = positionService.create(position);
			return buildHttpResultW(positionVo);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * The whole PositionVo body goes to the service as the PATCH payload. Which fields the update
	 * actually applies is decided there.
	 */
	@ApiOperation("修改岗位")
	@PatchMapping("update")
	public ResponseModel update(@ApiParam("岗位相关信息") @RequestBody PositionVo position) {
		try {
			PositionVo positionVo = positionService.update(position);
			return buildHttpResultW(positionVo);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * The request carries no target status, only the id. The service alone decides whether the
	 * position ends up enabled or disabled.
	 */
	@ApiOperation("修改岗位状态（启用禁用）")
	@PatchMapping("updateStatus/{positionId}")
	public ResponseModel updateStatus(@PathVariable(name = "positionId") String positionId) {
		try {
			PositionVo positionVo = positionService.updateStatus(positionId);
			return buildHttpResultW(positionVo);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("绑定指定的岗位和指定的组织机构")
	@PatchMapping("/bindOrg")
	public ResponseModel bindOrg(
			@RequestParam(name = "positionId") @ApiParam(name = "positionId", value = "指定的岗位ID") String positionId,
			@RequestParam(name = "orgId") @ApiParam(name = "orgId", value = "指定的组织机构（orgId）") String orgId) {
		// The service takes orgId first and positionId second, the reverse of the request
		// parameter order. Keep that order if either signature changes. No result is captured, so
		// the bare buildHttpResult is returned.
		try {
			positionService.bindOrg(orgId, positionId);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("解绑指定的岗位和任何组织机构的绑定关系")
	@PatchMapping("/unbindOrg")
	public ResponseModel unbindOrg(
			@RequestParam(name = "positionId") @ApiParam(name = "positionId", value = "指定的岗位ID") String positionId) {
		// Only the position id is needed, since the documented effect is to drop whatever
		// organization binding the position has.
		try {
			positionService.unbindOrg(positionId);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("在忽略指定岗位是否已经绑定组织机构的前提下，重新为这个指定的岗位绑定新的组织机构")
	@PatchMapping("/reBindOrg")
	public ResponseModel reBindOrg(
			@RequestParam(name = "positionId") @ApiParam(name = "positionId", value = "指定的岗位ID") String positionId,
			@RequestParam(name = "orgId") @ApiParam(name = "orgId", value = "指定的组织机构（orgId）") String orgId) {
		// Same argument swap as bindOrg: orgId is passed before positionId.
		try {
			positionService.reBindOrg(orgId, positionId);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("将指定一个岗位和指定的多个用户形成绑定关系")
	@PatchMapping("/bindUsersAndPosition")
	public ResponseModel bindUsers(
			@RequestParam(name = "positionId") @ApiParam(name = "positionId", value = "当前的岗位ID") String positionId,
			@RequestParam(name = "userIds") @ApiParam(name = "userIds", value = "指定的一个/多个用户数据编号（userId）") String[] userIds) {
		// userIds accepts repeated parameters or one comma-separated value, so userIds=u1,u2
		// becomes [u1, u2]. The service receives the fixed-size list Arrays.asList builds over
		// that array. The parameter is required, so a missing userIds fails binding before this
		// block runs, and this catch never sees that failure.
		try {
			positionService.bindUsersAndPosition(Arrays.asList(userIds), positionId);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("解绑多个用户与某一指定的岗位")
	@PatchMapping("/unbindUsersAndPosition")
	public ResponseModel unbindUsersAndPosition(
			@RequestParam(name = "positionId") @ApiParam(name = "positionId", value = "指定的岗位ID") String positionId,
			@RequestParam(name = "userIds") @ApiParam(name = "userIds", value = "指定的用户ID") String[] userIds) {
		// Mirrors bindUsers, with the same list conversion and argument order: user ids first,
		// then positionId.
		try {
			positionService.unbindUsersAndPosition(Arrays.asList(userIds), positionId);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("预制控件查询，查询用户岗位相关信息")
	@GetMapping("/findByUserId")
	public ResponseModel findByUserId(@ApiParam(name = "userId", value = "用户id") @RequestParam("userId") String userId) {
		// Looks up positions by user id. findByUserAccount below carries the same description and
		// differs only in the lookup key.
		try {
			List<PositionVo> position = positionService.findByUserId(userId);
			return buildHttpResultW(position);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("预制控件查询，查询用户岗位相关信息")
	@GetMapping("/findByUserAccount")
	public ResponseModel findByUserAccount(@ApiParam(name = "userAccount", value = "用户账号") @RequestParam("userAccount") String userAccount) {
		try {
			// The account string goes to the service as given. No relation names are passed,
			// unlike the id-based detail lookups.
			List<PositionVo> position = positionService.findByUserAccount(userAccount);
			return buildHttpResultW(position);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("查询多个用户岗位相关信息")
	@GetMapping("/findByIds")
	public ResponseModel findByIds(@RequestParam(value = "ids", defaultValue = "[]") @ApiParam("id数组") String[] ids) {
		// The service returns a Set, so the response follows that set's iteration order, not the
		// order of the ids in the request.
		try {
			Set<PositionVo> position = positionService.findByIds(Arrays.asList(ids));
			return buildHttpResultW(position);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	@ApiOperation("根据岗位编码查询")
    @GetMapping(value = "findByCode")
    public ResponseModel findByCode(@RequestParam @ApiParam("岗位编码") String code) {
        // A bare @RequestParam makes code required. A missing code is rejected during binding, not
        // by the service.
        try {
            PositionVo position = positionService.findByCode(code);
            return buildHttpResultW(position);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
	
	@ApiOperation("切换岗位")
	@PostMapping("changePosition")
	public ResponseModel changePosition(
			@RequestParam(name = "positionId") @ApiParam(name = "positionId", value = "岗位id", required = true) String positionId,
			@RequestParam(name = "userId") @ApiParam(name = "userId", value = "指定的用户ID", required = true) String userId) {
		// Both ids are required. The result is a UserVo, not a position, and it is wrapped with
		// its roles and positions relations.
		try {
			UserVo userVo = positionService.changePosition(positionId, userId);
			return buildHttpResultW(userVo, new String[]{"roles","positions"});
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("查询主岗位")
	@GetMapping(value = "findMainPositionByUserId")
	public ResponseModel findMainPositionByUserId(@RequestParam @ApiParam("用户id") String userId) {
		// userId is required by the bare @RequestParam. Which position counts as main is decided
		// by the service.
		try {
			PositionVo position = positionService.findMainPositionByUserId(userId);
			return buildHttpResultW(position);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("将指定一个岗位和指定的多个用户重新绑定关系")
	@PatchMapping("/rebindUsers")
	public ResponseModel rebindUsers(@RequestParam(name = "positionId") @ApiParam(name = "positionId", value = "当前的岗位ID") String positionId,
									 @RequestParam(name = "userIds",required = false) @ApiParam(name = "userIds", value = "指定的一个/多个用户数据编号（userId）") String[] userIds) {
		// userIds is optional and is passed as the raw array, not through Arrays.asList. An
		// omitted parameter therefore reaches the service as null instead of throwing here, and
		// its handling is left to rebindUsers.
		try {
			positionService.rebindUsers(userIds,positionId);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("查询所有岗位信息（根据创建时间排序）")
	@GetMapping(value = "/findAll")
	public ResponseModel findAll() {
		// Only the parent relation is named, so this list carries less linked data than the detail
		// endpoints.
		try {
			List<PositionVo> positions = positionService.findAll();
			return buildHttpResultW(positions, new String[] { "parent" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("根据状态查询岗位")
	@GetMapping(value = "findByStatus")
	public ResponseModel findByStatus(@RequestParam(required = false) @ApiParam("状态") Integer status) {
		// status is optional. When omitted, null reaches the service, which decides what a missing
		// status selects.
		try {
			List<PositionVo> positions = positionService.findByStatus(status);
			return buildHttpResultW(positions);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("根据登陆人关联的岗位查询控件")
	@GetMapping(value = "findByPrincipal")
	public ResponseModel findByPrincipal(@RequestParam(required = true) @ApiParam("类型, 1:关联岗位上级, 2：关联岗位下级, 3：关联岗位上下级, 4：关联岗位")Integer type){
		// type follows the documented codes: 1 for superiors, 2 for subordinates, 3 for both and 4
		// for the linked position. The principal comes from the inherited getPrincipal. This
		// handler, findByTypeAndLevel and bindParent are the three that reply through
		// buildHttpResult instead of buildHttpResultW.
		try{
			Principal principal = getPrincipal();
			Set<PositionVo> positions = positionService.findByPrincipal(type, principal);
			return buildHttpResult(positions);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("根据登陆人关联的岗位和输入层级查询控件")
	@GetMapping(value = "findByTypeAndLevel")
	public ResponseModel findByTypeAndLevel(@RequestParam(required = true) @ApiParam("类型, 1:岗位上级, 2：岗位下级")Integer type,
										@RequestParam(required = true) @ApiParam("层级")Integer level){
		// type is documented as only 1 or 2 here. level goes to the service unchecked, so any
		// range limits are enforced there.
		try{
			Principal principal = getPrincipal();
			Set<PositionVo> positions = positionService.findByTypeAndLevel(type, principal, level);
			return buildHttpResult(positions);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("根据职级创建相关职位")
	@PostMapping(value = "createByPositionLevelCode")
	public ResponseModel createByPositionLevelCode(@RequestParam @ApiParam("层级编码") String levelCode) {
		// Only the level code is sent. The service builds the new position from it and returns it.
		try {
			PositionVo position = positionService.createByPositionLevelCode(levelCode);
			return buildHttpResultW(position);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("根据组织编码相关信息（包括组织，职级，用户）")
	@GetMapping(value = "findDetailsByOrgCode")
	public ResponseModel findDetailsByOrgCode(@RequestParam(required = true) @ApiParam("组织编码") String orgCode) {
		// Names positionLevel, users and organization, the same relations as findDetailsByCode, so
		// both responses have the same shape.
		try {
			List<PositionVo> positions = positionService.findDetailsByOrgCode(orgCode);
			return buildHttpResultW(positions, new String[] { "positionLevel", "users", "organization" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("根据编码查询职位的所有下级信息")
	@GetMapping(value = "findDetailsByCode")
	public ResponseModel findDetailsByCode(@RequestParam @ApiParam("编码") String code) {
		// The code is required. The documented result is every subordinate position under it,
		// wrapped with the same three relations as the organization lookup.
		try {
			List<PositionVo> positions = positionService.findDetailsByCode(code);
			return buildHttpResultW(positions, new String[] { "positionLevel", "users", "organization" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	@ApiOperation(value = "根据编码查询职位的所有下级信息", notes = "<strong>参数说明：</strong>"
			+ "name: 职位名称\n"
			+ "orgName: 组织名称\n"
			+ "userName: 用户名称\n"
			+ "positionLevel: 职级id\n"
			+ "page: 页码\n"
			+ "size: 每页查询数量"
	)
	@GetMapping(value = "findByPositionLevelAndConditions")
	public ResponseModel findByPositionLevelAndConditions(@ApiParam("参数") Map<String, Object> conditions, 
			@PageableDefault(50) @ApiParam(name = "pageable", value = "分页信息") Pageable pageable) {
		// The service takes pageable first and conditions second, the opposite of this handler's
		// parameter order. The page and size in the notes come from Pageable binding, with size
		// defaulting to 50.
		try {
			Page<PositionSimpleVo> result = positionService.findByPositionLevelAndConditions(pageable, conditions);
			return buildHttpResultW(result);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	@ApiOperation("根据职位Id批量禁用职位")
	@PatchMapping(value = "disableByIds")
	public ResponseModel disableByIds(@RequestParam @ApiParam("id数组") String[] ids) {
		try {
			// ids is required and the array reaches the service unchanged. The disable is applied
			// in one service call, so any partial failure is handled there.
			positionService.disableByIds(ids);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	@ApiOperation("根据职位Id批量启用职位")
	@PatchMapping(value = "enableByIds")
	public ResponseModel enableByIds(@RequestParam @ApiParam("id数组") String[] ids) {
		try {
			// Symmetric to disableByIds: the same required array goes to the service's enable
			// method.
			positionService.enableByIds(ids);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
	
	@ApiOperation("根据职位Id批量启用职位")
	@PatchMapping("/reBindOrgCode")
	public ResponseModel reBindOrgCode(@RequestParam("codes") @ApiParam("职位编码") String[] codes,
									   @RequestParam("orgCode") @ApiParam("组织编码") String orgCode) {
		try {
			// Several position codes are paired with one organization code, passed codes first.
			// This matches the handler order, unlike the id-based reBindOrg.
			positionService.reBindOrgCode(codes,orgCode);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("根据用户id查询所有下级职位")
	@GetMapping("/findByUserIdStrDescendant")
	public ResponseModel findByUserIdStrDescendant(@RequestParam @ApiParam("用户id") String userId) {
		try {
			// Returns the subordinate positions reached from the user, each wrapped with its users
			// relation.
			List<PositionVo> result = positionService.findByUserIdStruDescendant(userId);
			return buildHttpResultW(result, new String[] { "users" });
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation("绑定父级职位")
	@PatchMapping("bindParent")
	public ResponseModel bindParent(@ApiParam("当前职位id") @RequestParam String id, @ApiParam("父级职位id") @RequestParam String parentId) {

		try {
			// id and parentId reach the service in handler order. The updated position it returns
			// is sent back through buildHttpResult.
			PositionVo positionVo = positionService.bindParent(id, parentId);
			return buildHttpResult(positionVo);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
