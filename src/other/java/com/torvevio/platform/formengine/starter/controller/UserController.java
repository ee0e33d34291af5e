/*
 * Maps user-management REST calls onto the injected user service: creating and patching users,
 * changing passwords with or without the old one, and switching an account between enabled and
 * disabled. It also looks users up by id, by account, by the logged-in principal, or by paged
 * search conditions. Every handler wraps its service call in the same try/catch, logging any
 * exception with its stack trace and returning the inherited exception response instead of letting
 * it reach Spring. Results go to the inherited response builders, with association names such as
 * roles passed alongside the user data.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.UserVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;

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

@Api(value = "UserController")
@RestController
@RequestMapping(value = "/v1/formengine/users")
public class UserController extends BaseController {
	@Autowired
	private UserService userService;

	private static final Logger LOGGER = LoggerFactory.getLogger(UserController.class);

	/**
	 * 建立一个新的用户管理员（用户账号信息，角色信息，拥有用户可以申报的岗位、组织机构、用户组等信息）
	 * 
	 * @param user
	 */
	@ApiOperation(value = "添加一个新的用户信息（后台管理人员，业务功能操作者）", notes = "")
	@RequestMapping(value = "", method = RequestMethod.POST)
	public ResponseModel create(
			@ApiParam(name = "user", value = "用户对象信息", required = true) @RequestBody UserVo user,
			java.security.Principal opUser) {
		try {
			// The request body goes to the service as received, and the response is built from the
			// user the service returns, not from the submitted body.
			UserVo currentPoliceMan = this.userService.create(user);
			return this.buildHttpReslut(currentPoliceMan, "roles");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}
	
	/**
	 * 更新一个用户管理员数据，以对象方式从客户端传过来的参数可以是一个完整的用户对象
	 * 但是服务端只会处理可以修改的属性
	 * 此处需要注意的是：方法只要求用户名称和性别可以变更，其他属性均不能变更，也不会处理
	 * （用户名称和性别也需要验证）
	 * 
	 * @param user
	 */
	@ApiOperation(value = "修改一个已经存在的用户信息", notes = "可以修改的包括属性有：<br>用户姓名、性别.0保密，1男  2女 信息")
	@RequestMapping(value = "", method = RequestMethod.PATCH)
	public ResponseModel update(
			@ApiParam(name = "user", value = "以对象方式传入的需要修改的属性，不能修改的属性即使传入该属性也不会发生变化", required = true) @RequestBody UserVo user,
			java.security.Principal opUser) {
		try {
			// The response reflects the user as the service returns it after the patch, so it
			// shows stored values rather than echoing what the client sent.
			UserVo currentUser = this.userService.update(user);
			return this.buildHttpReslut(currentUser, "roles");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return this.buildHttpReslutForException(e);
		}
	}

	/**
	 * 更新用户的密码信息（该方法要求用户必须输入原密码）
	 * 
	 * @param userId
	 * @param oldPassword
	 * @param newPassword
	 */
	@ApiOperation(value = "重置指定用户的密码信息")
	@RequestMapping(value = "/updatePassword", method = RequestMethod.PATCH)
	public ResponseModel updatePassword(
			@ApiParam(name = "userId", value = "指定的用户", required = true) String userId, 
			@ApiParam(name = "oldPassword", value = "原始密码（没有加密的）", required = true) String oldPassword,
			@ApiParam(name = "newPassword", value = "新的密码（没有加密的）", required = true) String newPassword) {
		// userId and both passwords carry no @RequestParam, so Spring binds them from same-named
		// request parameters and leaves them null when they are absent.
		try {
			// The service receives the new password before the old one, which is the reverse of
			// this method's parameter order.
			UserVo currentUser = this.userService.updatePassword(userId, newPassword, oldPassword);
			return this.buildHttpReslut(currentUser, "roles");
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return this.buildHttpReslutForException(ex);
		}
	}
	
	/**
	 * 不需要校验原始密码，该方法一般由管理员使用
	 * 
	 * @param userId
	 * @param newPassword
	 * @param opUser
	 */
	@ApiOperation(value = "重置指定用户的密码信息（忽略原始密码，该方法一般由管理员使用）")
	@RequestMapping(value = "/updatePasswordIgnoreOld", method = RequestMethod.PATCH)
	public ResponseModel updatePasswordIgnoreOld(
			@ApiParam(name = "userId", value = "指定的用户", required = true) String userId,
			@ApiParam(name = "newPassword", value = "新的密码（没有加密的）", required = true) String newPassword,
			java.security.Principal opUser) {
		try {
			// This two-argument overload gets no old password to compare against, and the caller's
			// principal is not passed to the service.
			UserVo currentUser = this.userService.updatePassword(userId, newPassword);
			return this.buildHttpReslut(currentUser, "roles");
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return this.buildHttpReslutForException(ex);
		}
	}
	
	@ApiOperation(value = "修改指定的用户信息的状态，包括可用状态和不可用状态")
	@RequestMapping(value = "/updateStatus", method = RequestMethod.PATCH)
	public ResponseModel updateStatus(
			@ApiParam(name = "account", value = "指定的新的用户账号", required = true) String account,
			@ApiParam(name = "flag", value = "指定的新的状态", required = true) boolean flag,
			java.security.Principal opUser) {
		// A flag of true enables the account and false disables it; both calls take the account
		// string, not a user id.
		try {
			if (flag) {
				this.userService.enabled(account);
			} else {
				this.userService.disable(account);
			}
			// Whatever the two service calls return is not used, so the success response is built
			// without a payload.
			return this.buildHttpReslut();
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return this.buildHttpReslutForException(ex);
		}
	}
	
	/**
	 * 查询当前用户信息，且包括当前用户已经绑定（包括间接绑定）的角色信息、用户组、组织机构和岗位
	 * 
	 * @param userId
	 */
	@ApiOperation(value = "查询当前用户信息，且包括当前用户已经绑定（包括间接绑定）的角色信息、用户组、组织机构和岗位")
	@RequestMapping(value = "/{userId}", method = RequestMethod.GET)
	public ResponseModel findDetailsById(
			@ApiParam(name = "userId", value = "指定的用户编号", required = true) @PathVariable("userId") String userId){
		try {
			UserVo currentUser = this.userService.findDetailsById(userId);
			// This is the only lookup that passes positions, groups and orgs in addition to roles.
			return this.buildHttpReslutW(currentUser, "roles", "positions", "groups", "orgs");
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return this.buildHttpReslutForException(ex);
		}
	}
	/**
	 * 根据用户账户信息查询当前用户信息，且不包括当前用户已经绑定（包括间接绑定）的角色信息、用户组、组织机构和岗位
	 * 
	 * @param account
	 */
	@ApiOperation(value = "查询当前用户信息(按照用户账号查询)，不包括当前用户已经绑定（包括间接绑定）的角色信息、用户组、组织机构和岗位")
	@RequestMapping(value = "/findByAccount", method = RequestMethod.GET)
	public ResponseModel findByAccount(
			@ApiParam(name = "account", value = "指定的用户账户（肯定是唯一的）") @RequestParam("account") String account) {
		try {
			UserVo currentUser = this.userService.findByAccount(account);
			// No property names are passed here, unlike in findDetailsById, so only the builder's
			// defaults apply to the user.
			return this.buildHttpReslutW(currentUser);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return this.buildHttpReslutForException(ex);
		}
	}
	
	/**
	 * 查询当前已登录的操作者信息，且不包括当前操作者已经绑定（包括间接绑定）的角色信息、用户组、组织机构和岗位
	 * 
	 * @param op
	 */
	@ApiOperation(value = "查询当前已登录的操作者信息(按照用户账号查询)，不包括当前操作者已经绑定（包括间接绑定）的角色信息、用户组、组织机构和岗位")
	@RequestMapping(value = "/findByPrincipal", method = RequestMethod.GET)
	public ResponseModel findByPrincipal(java.security.Principal op) {
		try {
			// The account comes from the authenticated principal's name. With no logged-in user,
			// op is null and the call throws a NullPointerException, which the catch below turns
			// into an error response.
			UserVo currentUser = this.userService.findByAccount(op.getName());
			return this.buildHttpReslutW(currentUser);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return this.buildHttpReslutForException(ex);
		}
	}

	/**
	 * 预制控件查询 暂定查询当前操作用户基础信息
	 * 
	 * @param userId
	 */
	@ApiOperation(value = "预制控件查询，暂时查询当前操作用户基础信息")
	@RequestMapping(value = "/findByUserId", method = RequestMethod.GET)
	public ResponseModel findByUserId(
			@ApiParam(name = "userId", value = "指定的用户id信息") @RequestParam("userId") String userId) {
		try {
			// The lookup goes through the service's findByUserId, which is separate from the
			// findDetailsById call behind the /{userId} path.
			UserVo creator = this.userService.findByUserId(userId);
			return this.buildHttpReslutW(creator);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return this.buildHttpReslutForException(ex);
		}
	}
	
	@ApiOperation(value = "按照条件搜索用户，不支持模糊查询")
	@RequestMapping(value = "/findByConditions", method = RequestMethod.GET)
	public ResponseModel findByConditions(
			@ApiParam(name = "userName", value = "用户姓名") String userName,
			@ApiParam(name = "account", value = "用户账户") String account,
			@ApiParam(name = "useStatus", value = "用户状态") Integer useStatus,
			@PageableDefault(50) Pageable pageable,
			java.security.Principal opUser) {
		// With @PageableDefault(50), a request without a size parameter gets pages of 50 users.
		// For example, ?page=2 returns the third page, users 101 to 150, because Spring Data page
		// indexes start at zero.
		try {
			Page<UserVo> page = userService.findByConditions(userName, account, useStatus, pageable);
			// Each user on the page is rendered with the roles property name passed, like the
			// single-user create and update responses.
			return this.buildHttpReslutW(page, "roles");
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
			return this.buildHttpReslutForException(ex);
		}
	}
	
}
