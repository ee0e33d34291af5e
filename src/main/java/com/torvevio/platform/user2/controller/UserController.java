/*
 * Serves REST endpoints under /v1/user/users that create and edit users, change passwords and
 * status, and look users up by ids, account, phone, organization, position or paged conditions.
 * Each handler makes one UserService call inside a try block. A RuntimeException is logged and
 * turned into an error ResponseModel, and success answers with buildHttpResult() or
 * buildHttpResultW. Most account and phone lookups, and the status change, pair the request value
 * with the tenant code from TenantUtils.getTenantCode(). validActive instead reads the tenant code
 * from the request. The only state held is the injected UserService, so handlers do not depend on
 * each other or on call order.
 */
package com.torvevio.platform.user2.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.sdk.dto.UserConditionDto;
import com.torvevio.platform.user2.service.user.UserService;
import com.google.common.collect.Lists;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Arrays;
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
 * The explicit bean name replaces Spring's derived name userController for this class.
 */
@Api("UserController")
@RestController("User2UserController")
@RequestMapping(value = "/v1/user/users")
public class UserController extends BaseController {
    @Autowired
    private UserService userService;
    private static final Logger LOGGER = LoggerFactory.getLogger(UserController.class);

    @ApiOperation(value = "添加一个新的用户信息（后台管理人员，业务功能操作者）")
    @PostMapping
    public ResponseModel create(@ApiParam(name = "user", value = "用户对象信息", required = true) @RequestBody UserEntity user) {
        try {
            UserEntity currentUser = userService.create(user);
            return buildHttpResultW(currentUser);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "修改一个已经存在的用户信息", notes = "可以修改的包括属性只有：" + "<br>"
        + "用户真实姓名、用户头像信息、入职时间、联系电话、性别（0保密，1男  2女）")
    @PatchMapping
    public ResponseModel update(@ApiParam(name = "user", value = "以对象方式传入的需要修改的属性，不能修改的属性即使传入该属性也不会发生变化", required = true)
    @RequestBody UserEntity user) {
        try {
            UserEntity currentUser = userService.update(user);
            return buildHttpResultW(currentUser);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "修改指定用户的密码信息")
    @PostMapping(value = "/updatePassword")
    public ResponseModel updatePassword(
        @ApiParam(name = "userId", value = "指定的用户", required = true)
        @RequestParam(name = "userId") String userId,
        @ApiParam(name = "newPassword", value = "新的密码（没有加密的）", required = true)
        @RequestParam(name = "newPassword") String newPassword) {
        try {
            userService.updatePassword(userId, newPassword);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "重置指定用户的密码信息")
    @PatchMapping(value = "/updatePassword")
    public ResponseModel updatePassword(@ApiParam(name = "userId", value = "指定的用户", required = true) String userId,
                                        @ApiParam(name = "oldPassword", value = "原始密码（没有加密的）", required = true)
                                            String oldPassword,
                                        @ApiParam(name = "newPassword", value = "新的密码（没有加密的）", required = true) String newPassword) {

        try {
            // The service takes newPassword before oldPassword, the reverse of this method's
            // parameter order.
            userService.updatePassword(userId, newPassword, oldPassword);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "重置指定租户下的用户登陆密码信息（忽略原始密码，该方法为客户使用手机号找回密码使用）")
    @PatchMapping(value = "/updatePasswordByValidCode")
    public ResponseModel updatePasswordByValidCode(
            @RequestParam @ApiParam(name = "mobile", value = "手机号码（Aes128加密）", required = true) String mobile,
            @RequestParam @ApiParam(name = "validCode", value = "验证码（Aes128加密）", required = true) String validCode,
            @RequestParam @ApiParam(name = "newPassword", value = "新的密码（Aes128加密）", required = true) String newPassword) {
        try {
            userService.updatePasswordByValidCode(mobile, validCode, newPassword);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "重置指定用户的密码信息（忽略原始密码，该方法一般由管理员使用）")
    @PatchMapping(value = "/updatePasswordIgnoreOld")
    public ResponseModel updatePasswordIgnoreOld(@ApiParam(name = "userId", value = "指定的用户", required = true) String userId,
                                                 @ApiParam(name = "newPassword", value = "新的密码（Aes128加密）", required = true)
                                                     String newPassword) {
        try {
            userService.updatePassword(userId, newPassword);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "修改指定的用户信息的状态，包括可用状态和不可用状态")
    @PatchMapping(value = "/updateStatus")
    public ResponseModel updateStatus(@ApiParam(name = "account", value = "指定的新的用户账号", required = true)
                                      String account,
                                      @ApiParam(name = "flag", value = "指定的新的状态(true:表示启用；false：表示禁用)",
                                          required = true) boolean flag) {

        try {
            // Fetched inside the try block, so a failure in TenantUtils also becomes an error
            // response.
            String tenantCode = TenantUtils.getTenantCode();
            if (flag) {
                userService.enabled(tenantCode, account);
            } else {
                userService.disable(tenantCode, account);
            }
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询多个用户信息（只包括用户的基本信息）")
    @GetMapping(value = "/findByIds")
    public ResponseModel findByIds(@ApiParam(name = "ids", value = "id数组") @RequestParam(value = "ids", defaultValue = "[]") String[] ids) {
        try {
            Set<UserEntity> users = userService.findByIds(Arrays.asList(ids));
            return buildHttpResultW(users);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询当前用户信息，且包括当前用户直接绑定的用户组、组织机构和岗位信息。但是不包括用户角色，因为用户角色需要单独查")
    @GetMapping(value = "/{userId}")
    public ResponseModel findDetailsById(@ApiParam(name = "userId", value = "指定的用户编号", required = true)
                                         @PathVariable(value = "userId") String userId) {
        try {
            UserEntity currentUser = userService.findDetailsById(userId);
            // Passes positions, groups and orgs along with the user; findByAccount and
            // findByAccounts pass the same three names.
            return buildHttpResultW(currentUser, "positions", "groups", "orgs");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "预制控件查询，暂时查询当前操作用户基础信息")
    @GetMapping(value = "/findByUserId")
    public ResponseModel findByUserId(@ApiParam(name = "userId", value = "指定的用户id信息") @RequestParam("userId") String userId) {
        try {
            // Uses plain findById and passes no property names, unlike findDetailsById.
            UserEntity currentUser = userService.findById(userId);
            return buildHttpResultW(currentUser);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询当前用户信息(按照用户账号查询)，包括当前用户已经绑定（包括间接绑定）的角色信息、用户组、组织机构和岗位")
    @GetMapping(value = "/findByAccount")
    public ResponseModel findByAccount(@ApiParam(name = "account", value = "指定的用户账户（肯定是唯一的）") @RequestParam("account") String account) {
        try {
            // The account is paired with the tenant code from TenantUtils; a missing account
            // parameter is rejected by Spring before this method runs.
            UserEntity currentUser = userService.findByTenantCodeAndAccount(TenantUtils.getTenantCode(), account);
            return buildHttpResultW(currentUser, "positions", "groups", "orgs");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询多个用户信息(按照用户账号查询)，包括当前用户已经绑定（包括间接绑定）的角色信息、用户组、组织机构和岗位")
    @GetMapping(value = "/findByAccounts")
    public ResponseModel findByAccounts(@ApiParam(name = "account", value = "指定的用户账户（肯定是唯一的）") @RequestParam("accounts") String[] accounts) {
        try {
            // Lists.newArrayList copies the array into a mutable ArrayList, unlike the fixed-size
            // Arrays.asList used by findByIds.
            Set<UserEntity> currentUsers = userService.findByTenantCodeAndAccounts(TenantUtils.getTenantCode(), Lists.newArrayList(accounts));
            return buildHttpResultW(currentUsers, "positions", "groups", "orgs");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据用户账号与名称模糊查询")
    @GetMapping(value = "/findByAccountLikeOrNameLike")
    public ResponseModel findByAccountLikeOrNameLike(@RequestParam("param") String param) {
        try {
            String tenantCode = TenantUtils.getTenantCode();
            // param is required and goes to the service unchanged alongside the tenant code; this
            // handler adds no wildcards.
            Set<UserEntity> users = userService.findByTenantCodeAndAccountLikeOrNameLike(tenantCode, param);
            return buildHttpResultW(users);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "按照指定的手机号，查询账户基本信息，该方法的查询不包括任何关联信息，例如角色信息。")
    @GetMapping(value = "/findByPhone")
    public ResponseModel findByPhone(@RequestParam("phone") String phone) {
        try {
            // phone is required and is paired with the tenant code from TenantUtils, like the
            // account lookups.
            UserEntity user = userService.findByTenantCodeAndPhone(TenantUtils.getTenantCode(), phone);
            return buildHttpResultW(user);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据组织机构ID查询绑定的用户")
    @GetMapping("/findByOrgId")
    public ResponseModel findByOrgId(@RequestParam @ApiParam("组织机构ID")  String orgId) {
        try {
            // orgId is required, and the resulting set is built with no property names.
            Set<UserEntity> users = userService.findByOrgId(orgId);
            return buildHttpResultW(users);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "根据岗位id查询绑定的用户")
    @GetMapping("/findByPositionId")
    public ResponseModel findByPositionId(@RequestParam @ApiParam("岗位编码")  String positionId) {
        try {
            // positionId is required and passed straight to findByPositionId; the set is built
            // with no property names.
            Set<UserEntity> users = userService.findByPositionId(positionId);
            return buildHttpResultW(users);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "按照条件搜索用户，支持模糊查询")
    @GetMapping(value = "/findByConditions")
    public ResponseModel findByConditions(@ApiParam(name = "userVo", value = "用户信息") UserConditionDto user,
                                          @PageableDefault(50) Pageable pageable) {
        try {
            // The service takes conditions before pageable, the reverse of
            // PositionService.findByConditions.
            Page<UserEntity> page = userService.findByConditions(user, pageable);
            // Adds roleUserMappings to the positions, groups and orgs names used by the
            // single-user lookups.
            return buildHttpResultW(page, "positions", "groups", "orgs", "roleUserMappings");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * The path has no leading slash; Spring joins it to the class mapping as
     * /v1/user/users/validActive.
     */
    @GetMapping(value = "validActive")
    @ApiOperation("验证码账户是否激活")
    public ResponseModel validActive(@RequestParam @ApiParam("租户编码") String tenantCode, @RequestParam @ApiParam("手机号") String phone){
        try {
            // The tenant code comes from the request parameter, not TenantUtils, and the boolean
            // result is wrapped as is by buildHttpResultW.
            boolean actived = userService.validActive(tenantCode, phone);
            return buildHttpResultW(actived);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
