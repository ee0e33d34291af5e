package com.torvevio.platform.user.service.feign;

import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.interceptor.FeignRequestInterceptor;
import com.torvevio.platform.user.common.vo.UserExtendVo;
import com.torvevio.platform.user.service.feign.fallback.UserExtendEntityFeignClientFallback;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every call goes to the service named by the user.application.name property, under the
 * /v1/nebula/userExtend prefix. Mapping values such as findById therefore resolve to
 * /v1/nebula/userExtend/findById whether or not they start with a slash. The qualifier keeps this
 * bean apart from other clients that target the same service name. When a call fails, Spring Cloud
 * OpenFeign may route it to UserExtendEntityFeignClientFallback, so callers get whatever that
 * class returns instead of an exception. FeignRequestInterceptor is applied to every request this
 * client sends. The HTTP verbs and parameter names here must match the remote controller, or the
 * server will not bind them.
 */
@FeignClient(qualifier="UserExtendEntityFeignClient",name = "${user.application.name}",path = "/v1/nebula/userExtend",
        fallback = UserExtendEntityFeignClientFallback.class,configuration = FeignRequestInterceptor.class)
public interface UserExtendEntityFeignClient {
    /**
     * 创建用户扩展信息
     * @param userExtendVo 用户扩展信息
     * @return 创建结果
     */
    @PostMapping(value = "")
    ResponseModel create(@RequestBody UserExtendVo userExtendVo);

    /**
     * 修改个人信息
     * @param userExtendVo 个人扩展信息
     * @return 修改结果
     */
    @PatchMapping(value = "")
    ResponseModel update(@RequestBody UserExtendVo userExtendVo);

    /**
     * 根据用户主键查询用户信息
     * @param id 用户id
     * @return 用户详细信息
     */
    @GetMapping(value = "findDetailsById")
    ResponseModel findDetailsById(@RequestParam(name = "id") String id);

    /**
     * 根据用户主键查询用户信息
     * @param id 用户id
     * @return 用户信息
     */
    @GetMapping(value = "findById")
    ResponseModel findById(@RequestParam(name = "id") String id);

    /**
     * 根据用户登录名称查询用户信息
     * @param account 用户登录名称
     * @return 用户详细信息
     */
    @GetMapping(value = "findDetailsByAccount")
    ResponseModel findDetailsByAccount(@RequestParam(name = "account") String account);

    /**
     * 根据用户ID删除信息
     * @param ids 用户ID集合
     */
    @GetMapping(value = "updateIsDeleteById")
    ResponseModel updateIsDeleteById(@RequestParam(name = "ids") String[] ids);

    /**
     * 根据账号启用个人信息
     * @param accounts 账号ID集合
     */
    @PatchMapping("enable")
    ResponseModel enable(@RequestParam(name = "accounts") String[] accounts);

    /**
     * 根据账号停用个人信息
     * @param accounts 账号ID集合
     */
    @PatchMapping("disable")
    ResponseModel disable(@RequestParam(name = "accounts") String[] accounts);

    /**
     * 根据条件查询用户列表
     * @param orgCode 组织机构code
     * @param userType 用户类型
     * @param account 用户名
     * @param useStatus 是否启用
     * @param pageNumber 页码
     * @param pageSize 页面大小
     * @param userName
     * @param positionLevelName
     * @return 操作结果
     */
    @GetMapping("/findByConditions")
    ResponseModel findByConditions(@RequestParam("orgCode") String orgCode, @RequestParam("userType") Integer userType,
                                                        @RequestParam("account") String account,@RequestParam("userName") String userName,
                                                        @RequestParam("useStatus") Integer useStatus,
                                                        @RequestParam("positionLevelName") String positionLevelName,
                                                        @RequestParam("custom") String custom,
                                                        @RequestParam("superior") String superior,
                                                        @RequestParam("authorityRole") String authorityRole,
                                                        @RequestParam("page") int pageNumber, @RequestParam("size") int pageSize);
}
