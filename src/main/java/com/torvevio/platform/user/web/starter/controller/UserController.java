/*
 * Exposes user management over HTTP under /v1/nebula/users by forwarding each request to
 * UserService and wrapping the outcome in a ResponseModel built by BaseController helpers. Every
 * handler has the same shape: it calls one service method, then passes any returned value with an
 * array of property names to buildHttpResultW, or calls buildHttpResult when the service returns
 * nothing. Any RuntimeException is logged with its stack trace and turned into an error response
 * by buildHttpResultForException. Handlers share only the injected service and the logger;
 * findByPrincipal also reads the authenticated principal and the HTTP session.
 */
package com.torvevio.platform.user.web.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.UserVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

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
 * 用户的信息管理
 *
 */
@Api("UserController")
@RestController
@RequestMapping("/v1/nebula/users")
public class UserController extends BaseController {

  /**
   * Autowired with the default required setting, so the application context fails to start if no
   * UserService bean exists.
   */
  @Autowired private UserService userService;

  /**
   * Used only in the catch blocks, where it logs the exception message and full stack trace at
   * error level before the error response is built.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(UserController.class);

  /**
   * 1.1.新增用户
   *
   * @param user 用户信息
   * @return 返回该用户信息
   */
  @ApiOperation("添加一个新的用户信息（后台管理人员，业务功能操作者）")
  @PostMapping
  public ResponseModel create(
      @ApiParam(name = "user", value = "用户对象信息", required = true) @RequestBody UserVo user) {
    try {
      UserVo currentUser = userService.create(user);
      // The empty name array is passed where the detail lookups pass names such as positions,
      // groups and orgs; BaseController decides what buildHttpResultW does with those names.
      return buildHttpResultW(currentUser, new String[] {});
    } catch (RuntimeException e) {
      // Only RuntimeException is caught. Checked exceptions cannot reach this point because the
      // method declares none, and Errors still propagate to Spring.
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 1.2.修改指定用户的密码（管理员修改指定用户的密码）
   *
   * @param userId 指定的用户ID
   * @param newPassword 新的密码（没有加密的）
   * @return {@link ResponseModel}
   */
  @ApiOperation("修改指定用户的密码信息")
  @PostMapping("/updatePassword")
  public ResponseModel updatePassword(
      @ApiParam(name = "userId", value = "指定的用户", required = true) @RequestParam(name = "userId")
          String userId,
      @ApiParam(name = "newPassword", value = "新的密码（没有加密的）", required = true)
          @RequestParam(name = "newPassword")
          String newPassword) {
    // Both userId and newPassword are required request parameters, so Spring rejects a request
    // missing either one before this method runs.
    try {
      // Calls the two-argument overload that updatePasswordIgnoreOld also calls, so no old
      // password takes part in this call.
      UserVo currentUser = userService.updatePassword(userId, newPassword);
      return buildHttpResultW(currentUser, new String[] {});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 1.3.修改一个已经存在的用户信息
   *
   * @param user 以对象方式传入的需要修改的属性，不能修改的属性即使传入该属性也不会发生变化
   * @return 返回修改后的该用户信息
   */
  @ApiOperation(value = "修改一个已经存在的用户信息", notes = "可以修改的包括属性只有：<br>用户真实姓名、用户头像信息、入职时间、联系电话、性别（0保密，1男  2女）")
  @PatchMapping
  public ResponseModel update(
      @ApiParam(name = "user", value = "以对象方式传入的需要修改的属性，不能修改的属性即使传入该属性也不会发生变化", required = true)
          @RequestBody UserVo user) {
    try {
      UserVo currentUser = userService.update(user);
      return buildHttpResultW(currentUser, new String[] {});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 1.4.重置指定用户的密码信息
   *
   * @param userId 指定的用户
   * @param oldPassword 原始密码（没有加密的）
   * @param newPassword 新的密码（没有加密的）
   * @return {@link ResponseModel}
   */
  @ApiOperation("重置指定用户的密码信息")
  @PatchMapping("/updatePassword")
  public ResponseModel updatePassword(
      @ApiParam(name = "userId", value = "指定的用户", required = true) String userId,
      @ApiParam(name = "oldPassword", value = "原始密码（没有加密的）", required = true) String oldPassword,
      @ApiParam(name = "newPassword", value = "新的密码（没有加密的）", required = true) String newPassword) {
    // These parameters have no @RequestParam, so Spring binds them as optional request parameters
    // of the same names. A missing value arrives as null. This mapping does not clash with the
    // POST /updatePassword handler because the HTTP method differs.
    try {
      // The arguments go in as userId, newPassword, oldPassword, which is not the order of this
      // method's own parameters.
      UserVo currentUser = userService.updatePassword(userId, newPassword, oldPassword);
      return buildHttpResultW(currentUser, new String[] {});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 重置指定用户的密码信息（忽略原始密码，该方法一般由管理员使用）
   *
   * @param userId 指定的用户
   * @param newPassword 新的密码（没有加密的）
   * @return {@link ResponseModel}
   */
  @ApiOperation("重置指定用户的密码信息（忽略原始密码，该方法一般由管理员使用）")
  @PatchMapping("/updatePasswordIgnoreOld")
  public ResponseModel updatePasswordIgnoreOld(
      @ApiParam(name = "userId", value = "指定的用户", required = true) String userId,
      @ApiParam(name = "newPassword", value = "新的密码（没有加密的）", required = true)
          String newPassword) {
    try {
      // This is the same service call as POST /updatePassword. The endpoints differ in HTTP method
      // and path, and here the unannotated parameters are optional.
      UserVo currentUser = userService.updatePassword(userId, newPassword);
      return buildHttpResultW(currentUser, new String[] {});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 1.5.修改指定的用户信息的状态，包括可用状态和不可用状态
   *
   * @param account 指定的新的用户账号
   * @param flag 指定的新的状态
   */
  @ApiOperation("修改指定的用户信息的状态，包括可用状态和不可用状态")
  @PatchMapping("/updateStatus")
  public ResponseModel updateStatus(
      @ApiParam(name = "account", value = "指定的新的用户账号", required = true) String account,
      @ApiParam(name = "flag", value = "指定的新的状态", required = true) boolean flag) {
    try {
      // flag is bound from request text such as true or false. True routes to enabled and false to
      // disable, so this endpoint does the work of /enabled and /disable together.
      if (flag) {
        userService.enabled(account);
      } else {
        userService.disable(account);
      }
      return buildHttpResult();
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 1.6.用户启用
   *
   * @param account 指定的新的用户账号
   */
  @ApiOperation("用户启用")
  @PatchMapping("/enabled")
  public ResponseModel enabled(
      @ApiParam(name = "account", value = "指定的新的用户账号", required = true) String account) {
    try {
      // account is unannotated, so it is an optional request parameter and reaches the service as
      // null when absent. The same holds for disable and updateLastloginTime.
      userService.enabled(account);
      return buildHttpResult();
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 1.7.用户禁用
   *
   * @param account 指定的新的用户账号
   */
  @ApiOperation("用户禁用")
  @PatchMapping("/disable")
  public ResponseModel disable(
      @ApiParam(name = "account", value = "指定的新的用户账号", required = true) String account) {
    try {
      userService.disable(account);
      return buildHttpResult();
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 1.8.成功登陆后，更新用户最后一次登录时间
   *
   * @param account 指定的新的用户账号
   */
  @ApiOperation("成功登陆后，更新用户最后一次登录时间")
  @PatchMapping("/updateLastloginTime")
  public ResponseModel updateLastloginTime(
      @ApiParam(name = "account", value = "指定的新的用户账号", required = true) String account) {
    try {
      userService.updateLastloginTime(account);
      return buildHttpResult();
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 1.10.查询当前用户信息，且包括当前用户直接绑定的用户组、组织机构和岗位信息。<br>
   * 但是不包括用户角色，因为用户角色需要单独查
   *
   * @param userId 指定的用户编号
   * @return {@link ResponseModel}
   */
  @ApiOperation("查询当前用户信息，且包括当前用户直接绑定的用户组、组织机构和岗位信息。但是不包括用户角色，因为用户角色需要单独查")
  @GetMapping(value = "/{userId}")
  public ResponseModel findDetailsById(
      @ApiParam(name = "userId", value = "指定的用户编号", required = true) @PathVariable("userId")
          String userId) {
    try {
      // userId is taken from the path segment, so GET /v1/nebula/users/{id} lands here. Literal
      // paths such as /findByAccount still reach their own handlers because Spring prefers literal
      // paths over templated ones.
      UserVo currentUser = userService.findDetailsById(userId);
      // The same three names are passed by findByAccount and findByPrincipal.
      return buildHttpResultW(currentUser, new String[] {"positions", "groups", "orgs"});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 按照用户账号查询用户信息
   *
   * @param account 用户账号（肯定是唯一的）
   * @return {@link ResponseModel}
   */
  @ApiOperation("查询当前用户信息(按照用户账号查询)，不包括当前用户已经绑定（包括间接绑定）的角色信息、用户组、组织机构和岗位")
  @GetMapping("/findByAccount")
  public ResponseModel findByAccount(
      @ApiParam(name = "account", value = "指定的用户账户（肯定是唯一的）") @RequestParam("account") String account) {
    try {
      // Unlike the unannotated account parameters of the PATCH endpoints, account is required
      // here, and a missing value is rejected before the service is called.
      UserVo currentUser = userService.findByAccount(account);
      return buildHttpResultW(currentUser, new String[] {"positions", "groups", "orgs"});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * Looks up the user for whoever is authenticated on this request, then publishes the session id
   * in response headers so a front end can send it back.
   */
  @ApiOperation("查询当前已登录的操作者信息(按照用户账号查询)，不包括当前操作者已经绑定（包括间接绑定）的角色信息、用户组、组织机构和岗位")
  @GetMapping("/findByPrincipal")
  public ResponseModel findByPrincipal(HttpServletRequest request, HttpServletResponse response) {
    try {
      // getPrincipal comes from BaseController. If it returns null, op.getName() throws
      // NullPointerException, and the catch below turns that into an error response.
      Principal op = this.getPrincipal();
      UserVo currentUser = userService.findByAccount(op.getName());
      // 将会话ID写入响应头，并允许前端读取这些响应头
      HttpSession session = request.getSession();
      // request.getSession() creates a session when none exists, so an id is always available for
      // the headers.
      String jsession = session.getId();
      response.addHeader("JSESSIONID", jsession);
      // The same session id is written under a second header name, so a client may read either
      // header.
      response.addHeader("persistence", jsession);
      response.addHeader("Access-Control-Expose-Headers", "JSESSIONID,persistence");

      // This line is reached only after findByAccount succeeded. If the lookup throws, the catch
      // returns before any session header is added.
      return buildHttpResultW(currentUser, new String[] {"positions", "groups", "orgs"});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 预制控件查询，暂时查询当前操作用户基础信息 因此不返回当前对象用户绑定关系信息
   *
   * @param userId 指定的用户id信息.
   * @return {@link ResponseModel}
   */
  @ApiOperation("预制控件查询，暂时查询当前操作用户基础信息")
  @GetMapping(value = "/findByUserId")
  public ResponseModel findByUserId(
      @ApiParam(name = "userId", value = "指定的用户id信息") @RequestParam("userId") String userId) {
    try {
      // This takes the same kind of key as findDetailsById, but through a query parameter and a
      // different service method.
      UserVo creator = userService.findByUserId(userId);
      return buildHttpResultW(creator, new String[] {});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * The unannotated UserVo is treated as a model attribute, so its fields bind from query
   * parameters with matching names. Pageable binds from page, size and sort, with a size of 50
   * when size is absent. For example, ?page=1 asks for the second page, since numbering starts at
   * 0, of up to 50 users.
   */
  @ApiOperation("按照条件搜索用户，支持模糊查询")
  @GetMapping("/findByConditions")
  public ResponseModel findByConditions(
      @ApiParam(name = "userVo", value = "用户信息") UserVo userVo,
      @PageableDefault(50) Pageable pageable) {
    try {
      Page<UserVo> page = userService.findByConditions(userVo, pageable);
      // For a page result the name passed is roles, where the single-user lookups pass positions,
      // groups and orgs.
      return buildHttpResultW(page, new String[] {"roles"});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * ids binds from repeated ids parameters or from one comma-separated value. For example, ids=a,b
   * yields a two-element array.
   */
  @ApiOperation("查询多个用户信息（只包括用户的基本信息）")
  @GetMapping("/findByIds")
  public ResponseModel findByIds(
      @ApiParam(name = "ids", value = "id数组") @RequestParam(value = "ids", defaultValue = "[]") String[] ids) {
    try {
      // Arrays.asList wraps the array in a fixed-size list, so the service receives the ids in
      // request order with duplicates kept.
      Set<UserVo> users = userService.findByIds(Arrays.asList(ids));
      return buildHttpResultW(users, new String[] {});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 根据用户账号与名称模糊查询
   *
   * @param param 用户参数
   * @return {@link ResponseModel}
   */
  @ApiOperation("根据用户账号与名称模糊查询")
  @GetMapping("/findByAccountLikeOrNameLike")
  public ResponseModel findByAccountLikeOrNameLike(@RequestParam("param") String param) {
    try {
      List<UserVo> users = userService.findByAccountLikeOrNameLike(param);
      return buildHttpResultW(users, new String[] {});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 按照指定的手机号，查询账户基本信息，该方法的查询不包括任何关联信息，例如<code>角色信息</code>。
   *
   * @param phone 手机号
   * @return {@link ResponseModel}
   */
  @ApiOperation("按照指定的手机号，查询账户基本信息，该方法的查询不包括任何关联信息，例如角色信息。")
  @GetMapping("/findByPhone")
  public ResponseModel findByPhone(@RequestParam("phone") String phone) {
    try {
      UserVo user = userService.findByPhone(phone);
      return buildHttpResultW(user, new String[] {});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }
  /**
   * 根据组织机构ID查询绑定的用户
   *
   * @param orgId 组织机构ID
   * @return {@link ResponseModel}
   */
  @ApiOperation("根据组织机构ID查询绑定的用户")
  @GetMapping("findByOrgId")
  public ResponseModel findByOrgId(@RequestParam @ApiParam("组织机构ID") String orgId) {
    // @RequestParam without a name binds by the Java parameter name orgId, which works only if
    // parameter names are kept at compile time. The path without a leading slash still resolves to
    // /v1/nebula/users/findByOrgId.
    try {
      Set<UserVo> users = userService.findByOrgId(orgId);
      return buildHttpResultW(users, new String[] {});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 根据岗位id查询绑定的用户
   *
   * @param positionId 岗位编码
   * @return {@link ResponseModel}
   */
  @ApiOperation("根据岗位id查询绑定的用户")
  @GetMapping("findByPositionId")
  public ResponseModel findByPositionId(@RequestParam @ApiParam("岗位编码") String positionId) {
    try {
      // The same naming rule as findByOrgId applies, with positionId as the request parameter
      // name.
      Set<UserVo> users = userService.findByPositionId(positionId);
      return buildHttpResultW(users, new String[] {});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }

  /**
   * 根据用户账号和获取下属的类型，查询指定用户所有的下属（子孙级）
   *
   * @param account 用户账号
   * @param type 获取下属的类型，1:根据职位查询,0:查询所有情况的
   * @return {@link ResponseModel}
   */
  @ApiOperation("根据用户id和获取下属的类型，查询指定用户所有的下属（子孙级）")
  @GetMapping(value = "findByAccountAndTypeStruDescendant")
  public ResponseModel findByAccountAndTypeStruDescendant(
      @ApiParam("用户账号") @RequestParam String account,
      @ApiParam("查询下属用户的方式，1:根据职位查询,0:查询所有情况的") @RequestParam(defaultValue = "0")
          Integer type) {
    try {
      // type defaults to 0 when omitted, so the service never receives null for a missing value.
      // Per the parameter description, 1 finds subordinates by position and 0 covers all cases.
      List<UserVo> userVos = userService.findByAccountAndTypeStruDescendant(account, type);
      return buildHttpResultW(userVos, new String[] {});
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }
}
