/*
 * Exposes HTTP endpoints under /v1/formengine/userGroups for querying user groups, creating and
 * editing them, and binding or unbinding users and roles. Each handler makes exactly one call to
 * the injected UserGroupService and turns the result into a ResponseModel through helpers
 * inherited from BaseController. Every handler follows the same shape: call the service, build a
 * success response, or catch any Exception, log it with its stack trace and return an exception
 * response instead of letting it propagate. The only state the handlers share is the service
 * reference, and no order between endpoints is enforced here.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.UserGroupService;
import com.torvevio.platform.rbac.server.vo.UserGroupVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(value = "UserGroupController")
@RestController
@RequestMapping(value = "/v1/formengine/userGroups")
public class UserGroupController extends BaseController{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(UserGroupController.class);
	
	/**
	 * Field injection, so this is null if the controller is built with new instead of by Spring.
	 */
	@Autowired
	private UserGroupService userGroupService;
	
	@ApiOperation(value ="根据指定用户组名称、状态查询")
	@RequestMapping(value="/findByCondition", method=RequestMethod.GET)
	public ResponseModel findByCondition(
			@ApiParam(name="groupName", value = "可能的用户组名称查询条件", required = false) @RequestParam(required = false, name = "groupName") String groupName,
			@ApiParam(name="status", value = "可能的用户组状态查询条件", required = false) @RequestParam(required = false, name = "status") Integer status,
			@ApiParam(name="pageable", value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") @PageableDefault(50) Pageable pageable){
		// groupName and status are optional and arrive as null when omitted; how null filters
		// behave is up to the service. With no page or size given, the pageable asks for page 0
		// with 50 rows, while ?page=2&size=10 asks for the third page of 10.
		try {
			Page<UserGroupVo> userGroup = userGroupService.findByCondition(groupName, status, pageable);
			// Passes an empty name array to the builder, unlike findDetailsById, which passes
			// "users" and "roles".
			return buildHttpReslutW(userGroup, new String[] {});
		} catch (Exception e) {
			// Logging the exception object as the last argument also records the stack trace, not
			// just the message.
			LOGGER.error(e.getMessage(), e);
			// Any failure in the service ends here, so callers read errors from the returned model
			// rather than from an uncaught exception.
			return buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "新增用户组")
	@RequestMapping(value="", method=RequestMethod.POST)
	public ResponseModel create(@ApiParam(name="userGroup") @RequestBody UserGroupVo userGroup){
		try {
			// The group is deserialized from the JSON request body; the response carries whatever
			// the service returns, not the input object.
			UserGroupVo group = userGroupService.create(userGroup);
			return buildHttpReslutW(group);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "修改用户组", notes = "只能修改用户组描述")
	@RequestMapping(value="/update", method=RequestMethod.PATCH)
	public ResponseModel update(@ApiParam(name="用户组相关信息") @RequestBody UserGroupVo userGroupVo){
		try {
			UserGroupVo userGroup = userGroupService.update(userGroupVo);
			return buildHttpReslutW(userGroup);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "修改用户组状态")
	@RequestMapping(value = "/updateStatus/{groupId}", method = RequestMethod.PATCH)
	public ResponseModel updateStatus(@PathVariable(value="groupId")String groupId){
		try {
			// Only the id is sent, so the request carries no target status; the service works out
			// the new status from the group alone.
			UserGroupVo userGroup = userGroupService.updateStatus(groupId);
			return buildHttpReslutW(userGroup);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "用户与用户组绑定", notes = "可以绑定多个用户id，不过只要有一个用户id绑定错误，则整个绑定过程失败")
	@RequestMapping(value = "/bindUser", method = RequestMethod.PATCH)
	public ResponseModel bindUser(@ApiParam(name="groupId", value = "用户组id")@RequestParam(value = "groupId") String groupId,
								  @ApiParam(name="userIds", value = "用户id(可以是多个)")@RequestParam(value = "userIds") String[] userIds){
		try {
			// groupId and userIds are required request parameters, so a request missing either is
			// rejected by Spring before this method runs. Several ids bind from repeated
			// parameters or one comma-separated value, for example userIds=a,b.
			userGroupService.bindUser(groupId, userIds);
			// Success carries no payload, only the outcome.
			return buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value = "用户与用户组解除绑定", notes = "可以解绑多个用户id，不过只要有一个用户id绑定错误，则整个绑定过程失败")
	@RequestMapping(value = "/unBindUser", method = RequestMethod.PATCH)
	public ResponseModel unBindUser(@ApiParam(name="groupId", value = "用户组id")@RequestParam(value = "groupId") String groupId, 
									@ApiParam(name="userIds", value = "用户id")@RequestParam(value = "userIds") String[] userIds){
		try {
			// Same parameter binding as bindUser, with the service removing the links instead.
			userGroupService.unBindUser(groupId, userIds);
			return buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}	
	}
	
	@ApiOperation(value = "用户组与角色绑定", notes = "可以绑定多个角色id，不过只要有一个角色id绑定错误，则整个绑定过程失败")
	@RequestMapping(value = "/bindRole", method = RequestMethod.PATCH)
	public ResponseModel bindRole(@ApiParam(name="groupId", value = "用户组id")@RequestParam(value = "groupId") String groupId, 
								  @ApiParam(name="roleIds", value = "角色id")@RequestParam(value = "roleIds") String[] roleIds){		
		try {
			// roleIds binds like userIds, from repeated parameters or a comma-separated list.
			userGroupService.bindRole(groupId, roleIds);
			return buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}		
	}
	
	@ApiOperation(value = "用户组与角色解除绑定", notes = "可以解绑多个角色id，不过只要有一个角色id解绑错误，则整个绑定过程失败")
	@RequestMapping(value = "/unBindRole", method = RequestMethod.PATCH)
	public ResponseModel unBindRole(@ApiParam(name="groupId", value = "用户组id")@RequestParam(value = "groupId") String groupId, 
	   								@ApiParam(name="roleIds", value = "角色id")@RequestParam(value = "roleIds") String[] roleIds){
		try {
			userGroupService.unBindRole(groupId, roleIds);
			return buildHttpReslut();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
	}
	
	@ApiOperation(value ="查询指定用户组的基本详情")
	@RequestMapping(value = "/findDetailsById",method = RequestMethod.GET)
	public ResponseModel findDetailsById(@ApiParam(name="id", value = "用户组id")@RequestParam(value = "id") String id){
		// Logged before the lookup so the requested id appears even when the service call throws.
		LOGGER.debug("用户组:{}", id);
		try {
			// Although one id is requested, the service returns a Set, and that whole set is sent
			// back.
			Set<UserGroupVo> userGroupDetail = userGroupService.findDetailsById(id);
			return buildHttpReslutW(userGroupDetail, new String[]{"users", "roles"});
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return buildHttpReslutForException(e);
		}
		
	}


}
