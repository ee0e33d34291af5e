package com.torvevio.platform.user.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.user.service.feign.fallback.UserFeignClientFallback;

import java.util.Date;
import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Client for the user endpoints under /v1/nebula/users. create and update share the base path and
 * differ only in method, POST versus PATCH, so swapping the verb swaps the operation.
 * findDetailsById takes the id as the single segment of GET /{userId}, which has the same shape as
 * literal GET paths such as /findByAccount. Spring MVC matches a literal path before a variable
 * one, so an id equal to one of those names would not reach findDetailsById. findByPrincipal sends
 * no argument, so its result depends only on what the outgoing request itself carries.
 * updateStatus sends flag as a primitive boolean, so it is always present.
 */
@FeignClient(qualifier = "UserFeignClient",
	name = "${user.application.name}",
	path = "/v1/nebula/users",
	fallback = UserFeignClientFallback.class,
	configuration = FeignRequestInterceptor.class
)
public interface UserFeignClient {
	/**
	 * 新增用户信息
	 *
	 * @param user
	 * @return
	 */
	@PostMapping(value = "")
	ResponseModel create(@RequestBody UserVo user);

	/**
	 * 更新用户信息
	 *
	 * @param user
	 * @return
	 */
	@PatchMapping(value = "")
	ResponseModel update(@RequestBody UserVo user);

	/**
	 * 修改密码
	 *
	 * @param userId      用户id
	 * @param oldPassword 旧密码
	 * @param newPassword 新密码
	 * @return
	 */
	@PatchMapping(value = "/updatePassword")
	ResponseModel updatePassword(@RequestParam(name = "userId") String userId,
								 @RequestParam(name = "oldPassword") String oldPassword,
								 @RequestParam(name = "newPassword") String newPassword);

	/**
	 * 修改密码
	 *
	 * @param userId      用户id
	 * @param newPassword 新密码
	 * @return
	 */
	@PatchMapping(value = "updatePasswordIgnoreOld")
	ResponseModel updatePasswordIgnoreOld(@RequestParam(name = "userId") String userId,
								 @RequestParam(name = "newPassword") String newPassword);

	/**
	 * 更新用户状态
	 *
	 * @param account
	 * @param flag
	 * @return
	 */
	@PatchMapping(value = "/updateStatus")
	ResponseModel updateStatus(@RequestParam(name = "account") String account,
							   @RequestParam(name = "flag") boolean flag);
	/**
	 * 通过用户id查询用户详情
	 *
	 * @param userId
	 * @return
	 */
	@GetMapping(value = "/{userId}")
	ResponseModel findDetailsById(@PathVariable(value = "userId") String userId);

	/**
	 * 通过用户账号查询用户详情
	 *
	 * @param account
	 * @return
	 */
	@GetMapping(value = "/findByAccount")
	ResponseModel findByAccount(@RequestParam(name = "account") String account);

	/**
	 * 通过用户token查询用户详情
	 *
	 * @return
	 */
	@GetMapping(value = "/findByPrincipal")
	ResponseModel findByPrincipal();

	/**
	 * 通过用户id查询用户详情
	 *
	 * @param userId
	 * @return
	 */
	@GetMapping(value = "/findByUserId")
	ResponseModel findByUserId(@RequestParam(name = "userId") String userId);
	/**
	 * 组合条件查询用户
	 *
	 * @param userName
	 * @param account
	 * @param idcard
	 * @param phone
	 * @param createTime
	 * @param entryTime
	 * @param lastloginTime
	 * @param useStatus
	 * @param userHead
	 * @param gender
	 * @param extend1
	 * @param extend2
	 * @param extend3
	 * @param extend4
	 * @param extend5
	 * @param extend6
	 * @param extend7
	 * @param extend8
	 * @param extend9
	 * @param extend10
	 * @param page
	 * @param size
	 * @return
	 */
	@GetMapping(value = "/findByConditions")
	ResponseModel findByConditions(@RequestParam(name = "userName") String userName,
								   @RequestParam(name = "account") String account,
								   @RequestParam(name = "idcard") String idcard,
								   @RequestParam(name = "phone") String phone,
								   @RequestParam(name = "createTime") Date createTime,
								   @RequestParam(name = "entryTime") Date entryTime,
								   @RequestParam(name = "lastloginTime") Date lastloginTime,
								   @RequestParam(name = "useStatus") Integer useStatus,
								   @RequestParam(name = "userHead") String userHead,
								   @RequestParam(name = "gender") Integer gender,
								   @RequestParam(name = "extend1") String extend1,
								   @RequestParam(name = "extend2") String extend2,
								   @RequestParam(name = "extend3") String extend3,
								   @RequestParam(name = "extend4") String extend4,
								   @RequestParam(name = "extend5") String extend5,
								   @RequestParam(name = "extend6") String extend6,
								   @RequestParam(name = "extend7") String extend7,
								   @RequestParam(name = "extend8") String extend8,
								   @RequestParam(name = "extend9") String extend9,
								   @RequestParam(name = "extend10") String extend10,
								   @RequestParam(name = "page") Integer page,
								   @RequestParam(name = "size") Integer size
	);

	/**
	 * Fetches users for a list of ids sent as a JSON array in the request body, for example
	 * ["u1","u2"]. Because the list travels in the body, it does not lengthen the URL. The
	 * organization and position clients declare the same findByIds method against their own base
	 * paths.
	 */
	@PostMapping(value = "/findByIds")
	ResponseModel findByIds(@RequestBody List<String> ids);

	/**
	 * 通过账号名称模糊查询用户
	 *
	 * @param param
	 * @return
	 */
	@GetMapping(value = "/findByAccountLikeOrNameLike")
	ResponseModel findByAccountLikeOrNameLike(@RequestParam("param") String param);

	/**
	 * 通过手机号查询用户
	 *
	 * @param phone
	 * @return
	 */
	@GetMapping(value = "/findByPhone")
	ResponseModel findByPhone(@RequestParam(name = "phone") String phone);

	/**
	 * 用户状态切换成启用状态
	 *
	 * @param account
	 * @return
	 */
	@PatchMapping(value = "/enabled")
	ResponseModel enabled(@RequestParam(name = "account") String account);

	/**
	 * 用户状态切换成禁用状态
	 *
	 * @param account
	 * @return
	 */
	@PatchMapping(value = "/disable")
	ResponseModel disable(@RequestParam(name = "account") String account);

	/**
	 * 更新用户的最后登录时间
	 *
	 * @param account
	 * @return
	 */
	@PatchMapping(value = "/updateLastloginTime")
	ResponseModel updateLastloginTime(@RequestParam(name = "account") String account);

	/**
	 * 通过组织id查询用户详情
	 *
	 * @param orgId
	 * @return
	 */
	@GetMapping(value = "findByOrgId")
	ResponseModel findByOrgId(@RequestParam("orgId") String orgId);

	/**
	 * 通过岗位id查询用户详情
	 *
	 * @param positionId
	 * @return
	 */
	@GetMapping(value = "findByPositionId")
	ResponseModel findByPositionId(@RequestParam("positionId") String positionId);

	/**
	 * 通过账号和类型查询用户信息
	 * @param code
	 * @param type
	 * @return
	 */
	@GetMapping(value = "findByAccountAndTypeStruDescendant")
	ResponseModel findByAccountAndTypeStruDescendant(@RequestParam("account") String code, @RequestParam("type") Integer type);
}
