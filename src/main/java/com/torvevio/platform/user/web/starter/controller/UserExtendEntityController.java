/*
 * Maps user extension requests onto UserExtendEntityService: a paged search, create and update,
 * detail lookups by id or by account, and batch calls that mark users deleted or enable and
 * disable them. Handlers that return a record pass it to buildHttpResultW, most of them with the
 * shared PARAMS paths, while the batch calls return the no-argument result. Failures are logged
 * and turned into a response by buildHttpResultForException. Update and the two detail lookups
 * catch any Exception, and the others catch only RuntimeException.
 */
package com.torvevio.platform.user.web.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user.common.service.UserExtendEntityService;
import com.torvevio.platform.user.common.vo.UserExtendDetailVo;
import com.torvevio.platform.user.common.vo.UserExtendVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户拓展INNER接口
 */
@RestController
@RequestMapping("/v1/nebula/userExtend")
public class UserExtendEntityController extends BaseController {
  private static final Logger LOGGER = LoggerFactory.getLogger(UserExtendEntityController.class);
  /**
   * These property paths go with the results of create, findDetailsById and findDetailsByAccount,
   * while update passes none.
   */
  public static final String[] PARAMS = {"user", "userRelation", "customRelation"};

  @Autowired
  private UserExtendEntityService userExtendEntityService;

  @ApiOperation(value = "根据条件查询")
  @GetMapping("/findByConditions")
  public ResponseModel findByConditions(UserExtendDetailVo returnUserExtendVo, @PageableDefault(50) Pageable pageable) {
    try {
      Page<UserExtendDetailVo> page = userExtendEntityService.findByConditions(returnUserExtendVo, pageable);
      return buildHttpResultW(page);
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "创建用户扩展信息")
  @PostMapping
  public ResponseModel create(@RequestBody @ApiParam(name = "userExtendVo", value = "用户拓展信息VO") UserExtendVo userExtendVo) {
    try {
      UserExtendVo current = userExtendEntityService.create(userExtendVo);
      // Passing PARAMS here gives the created record the same paths as the detail lookups.
      return buildHttpResultW(current, PARAMS);
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "更新用户扩展信息")
  @PatchMapping
  public ResponseModel update(@RequestBody @ApiParam(name = "userExtendVo", value = "用户拓展信息VO") UserExtendVo userExtendVo) {
    try {
      UserExtendVo current = userExtendEntityService.update(userExtendVo);
      return buildHttpResultW(current);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
  @GetMapping(value = "/findDetailsById")
  public ResponseModel findDetailsById(@RequestParam("id") @ApiParam("主键") String id) {
    try {
      UserExtendVo result = userExtendEntityService.findDetailsById(id);
      return buildHttpResultW(result, PARAMS);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "按照账户名进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
  @GetMapping(value = "/findDetailsByAccount")
  public ResponseModel findDetailsByAccount(@RequestParam("account") @ApiParam("主键") String account) {
    try {
      UserExtendVo result = userExtendEntityService.findDetailsByAccount(account);
      return buildHttpResultW(result, PARAMS);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "根据用户id删除（实质是更新删除标记为是）")
  @GetMapping("updateIsDeleteById")
  public ResponseModel updateIsDeleteById(@RequestParam @ApiParam("用户id") String[] ids) {
    try {
      userExtendEntityService.updateIsDeleteById(ids);
      return buildHttpResult();
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "根据账户名批量启用")
  @PatchMapping("enable")
  public ResponseModel enable(@RequestParam @ApiParam("账户名") String[] accounts) {
    try {
      userExtendEntityService.enable(accounts);
      return this.buildHttpResult();
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "根据账户名批量禁用")
  @PatchMapping("disable")
  public ResponseModel disable(@RequestParam @ApiParam("账户名") String[] accounts) {
    try {
      userExtendEntityService.disable(accounts);
      return this.buildHttpResult();
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

}
