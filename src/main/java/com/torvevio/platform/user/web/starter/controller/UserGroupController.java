/*
 * Exposes user-group operations over HTTP under /v1/nebula/userGroups. Each handler passes its
 * query parameters, path variable or JSON body straight to UserGroupService. The service's return
 * value is wrapped with BaseController's buildHttpResultW, or buildHttpResult is used when the
 * service returns nothing. Each handler also catches RuntimeException from the service, logs its
 * message and stack trace, and returns buildHttpResultForException's response instead of letting
 * the exception escape. The only state shared across requests is the injected service and the
 * logger, and no call order is required between the endpoints.
 */
package com.torvevio.platform.user.web.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user.common.service.userGroup.UserGroupService;
import com.torvevio.platform.user.common.vo.UserGroupVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "UserGroupController")
@RestController
@RequestMapping(value = { "/v1/nebula/userGroups" })
public class UserGroupController extends BaseController {

	// Shared by every handler for error logging, and by findDetailsById and findByIds for their
	// debug lines.
	private static final Logger LOGGER = LoggerFactory.getLogger(UserGroupController.class);

	/**
	 * 用户组service
	 */
	@Autowired
	private UserGroupService userGroupService;

	/**
	 * 根据指定用户组名称、状态查询
	 */
	@ApiOperation(value = "根据指定用户组名称、状态查询")
	@RequestMapping(value = "/findByCondition", method = RequestMethod.GET)
	public ResponseModel findByCondition(
			@ApiParam(name = "groupName", value = "可能的用户组名称查询条件", required = false) @RequestParam(required = false, name = "groupName") String groupName,
			@ApiParam(name = "groupCode", value = "可能的用户组编号查询条件") @RequestParam(name = "groupCode", required = false) String groupCode,
			@ApiParam(name = "status", value = "可能的用户组状态查询条件", required = false) @RequestParam(required = false, name = "status") Integer status,
			@ApiParam(name = "pageable", value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") @PageableDefault(50) Pageable pageable) {
		// When the client omits size, @PageableDefault(50) gives pages of 50 starting at index 0.
		// For example, ?page=2 alone asks for items 100 to 149, since the offset is 2 × 50. The
		// three filters are all optional and reach the service as null when absent.
		try {
			Page<UserGroupVo> userGroup = userGroupService.findByCondition(groupName, groupCode, status, pageable);
			return buildHttpResultW(userGroup);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "新增用户组")
	@RequestMapping(value = "", method = RequestMethod.POST)
	public ResponseModel create(
			@ApiParam(name = "userGroup") @RequestBody UserGroupVo userGroup) {
		// The response carries the value the service returns, not the request body that was sent.
		try {
			UserGroupVo group = userGroupService.create(userGroup);
			return buildHttpResultW(group);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@ApiOperation(value = "修改用户组", notes = "只能修改用户组描述")
	@RequestMapping(value = "/update", method = RequestMethod.PATCH)
	public ResponseModel update(@ApiParam(name = "用户组相关信息") @RequestBody
	        UserGroupVo userGroupVo){
	    // The controller forwards the whole body and enforces nothing itself, so any limit on
	    // which fields may change is left to the service.
	    try {
							UserGroupVo userGroup = userGroupService.update(userGroupVo);
							return buildHttpResultW(userGroup);
						} catch (RuntimeException e) {
							LOGGER.error(e.getMessage(), e);
							return buildHttpResultForException(e);
						}
	}

	/**
	 * 修改用户组状态
	 */
	@ApiOperation(value = "修改用户组状态")
	@RequestMapping(value = "/updateStatus/{groupId}", method = RequestMethod.PATCH)
	public ResponseModel updateStatus(
			@PathVariable(value = "groupId") String groupId) {
		// No target status comes from the request, so the new status is decided entirely inside
		// the service from the group id.
		try {
			UserGroupVo userGroup = userGroupService.updateStatus(groupId);
			return buildHttpResultW(userGroup);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 用户与用户组绑定
	 */
	@ApiOperation(value = "用户与用户组绑定", notes = "可以绑定多个用户id，不过只要有一个用户id绑定错误，则整个绑定过程失败")
	@RequestMapping(value = "/bindUser", method = RequestMethod.PATCH)
	public ResponseModel bindUser(
			@ApiParam(name = "groupId", value = "用户组id") @RequestParam(value = "groupId") String groupId,
			@ApiParam(name = "userIds", value = "用户id(可以是多个)") @RequestParam(value = "userIds") String[] userIds) {
		// userIds is required, so Spring rejects a request without it before this method runs, and
		// that error never reaches the catch below. Spring binds repeated or comma-separated
		// values, so ?userIds=a,b gives two ids.
		try {
			userGroupService.bindUser(groupId, userIds);
			// The response carries no payload because the service call returns nothing.
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 用户与用户组解除绑定
	 */
	@ApiOperation(value = "用户与用户组解除绑定", notes = "可以解绑多个用户id，不过只要有一个用户id绑定错误，则整个绑定过程失败")
	@RequestMapping(value = "/unBindUser", method = RequestMethod.PATCH)
	public ResponseModel unBindUser(
			@ApiParam(name = "groupId", value = "用户组id") @RequestParam(value = "groupId") String groupId,
			@ApiParam(name = "userIds", value = "用户id") @RequestParam(value = "userIds") String[] userIds) {
		try {
			userGroupService.unBindUser(groupId, userIds);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	/**
	 * 用户与用户组的重新绑定
	 */
	@ApiOperation(value = "用户与用户组的重新绑定", notes = "可以绑定多个用户id，不过只要有一个用户id绑定错误，则整个绑定过程失败")
	@PatchMapping(value = "/reBindUser")
	public ResponseModel reBindUser(
			@ApiParam(name = "groupId", value = "用户组id") @RequestParam(name = "groupId") String groupId,
			@ApiParam(name = "userIds", value = "用户id(可以是多个)", required = false)
			@RequestParam(name = "userIds", required = false) String[] userIds) {
		// userIds is optional here, so it arrives as null when absent and is forwarded unchanged.
		try {
			userGroupService.reBindUser(groupId,userIds);
			return buildHttpResult();
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}


	@ApiOperation(value = "查询指定用户组的基本详情")
	@RequestMapping(value="/findDetailsById",method = RequestMethod.GET)
	public ResponseModel findDetailsById(@ApiParam(name = "id",value = "用户组id")@RequestParam("id") String id){
			// Logs the requested id at debug level before the lookup, so a failure can be matched
			// to its input.
			LOGGER.debug("用户组:{}",id);
			try {
							UserGroupVo userGroupDetail = userGroupService.findDetailsById(id);
							// The extra names "users" and "roles" go to buildHttpResultW along
							// with the detail; findAll passes the same two.
							return buildHttpResultW(userGroupDetail,"users","roles");
						} catch (RuntimeException e) {
							LOGGER.error(e.getMessage(), e);
							return buildHttpResultForException(e);
						}
	}

  @ApiOperation("查询多个用户组基本信息")
	@RequestMapping(value = "/findByIds", method = RequestMethod.POST)
	public ResponseModel findByIds(@RequestBody List<String> ids) {
    // The ids come as a JSON array in the request body, which is why this read uses POST.
    LOGGER.debug("用户组:{}", ids);
    try {
      Set<UserGroupVo> userGroups = userGroupService.findByIds(ids);
      return buildHttpResultW(userGroups);
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

	@GetMapping("findByGroupName")
	@ApiOperation("根据分组名称查询")
	public ResponseModel findByGroupName(@RequestParam @ApiParam("分组名称") String groupName) {
		try {
			UserGroupVo userGroup = userGroupService.findByGroupName(groupName);
			return buildHttpResultW(userGroup);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@GetMapping("findAll")
	@ApiOperation("查询所有用户组信息")
	public ResponseModel findAll() {
		try {
			// The whole list is loaded without paging, unlike findByCondition.
			List<UserGroupVo> userGroups = userGroupService.findAll();
			return buildHttpResultW(userGroups,"users","roles");
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@GetMapping("findByUserId")
	@ApiOperation("根据分组名称查询")
	public ResponseModel findByUserId(@RequestParam(value="userId") @ApiParam("用户id") String userId) {
		try {
			Set<UserGroupVo> userGroups = userGroupService.findByUserId(userId);
			return buildHttpResultW(userGroups);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@GetMapping("findByCode")
	@ApiOperation("根据分组编码查询")
	public ResponseModel findByCode(@RequestParam @ApiParam("分组编码") String groupCode) {
		try {
			UserGroupVo userGroup = userGroupService.findByCode(groupCode);
			return buildHttpResultW(userGroup);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}

	@GetMapping("findByGroupCodes")
	@ApiOperation("根据用户组编码查询多个用户组信息")
	public ResponseModel findByGroupCodes(
			@RequestParam("groupCodes") @ApiParam("户组编码集合") List<String> groupCodes) {
		// Spring fills the list from repeated or comma-separated values, so ?groupCodes=a,b gives
		// two codes.
		try {
			List<UserGroupVo> userGroups = userGroupService.findByGroupCodes(groupCodes);
			return buildHttpResultW(userGroups);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpResultForException(e);
		}
	}
}
