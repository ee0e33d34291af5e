/*
 * Exposes REST endpoints under /v1/nebula/field for the configuration of extra user fields,
 * delegating all work to UserExtentFieldService and wrapping each result with the BaseController
 * response builders. Saving posts a JSON list in the request body, and reading returns the whole
 * stored list. Both endpoints follow the same pattern: they call the service, and on a
 * RuntimeException they log it and return an error response instead of letting it propagate.
 */
package com.torvevio.platform.user.web.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user.common.service.UserExtentFieldService;
import com.torvevio.platform.user.common.vo.UserExtentFieldVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 维护用户附加字段设置
 *
 */
@RestController
@RequestMapping("/v1/nebula/field")
public class UserExtentFieldController extends BaseController {
  private static final Logger LOGGER = LoggerFactory.getLogger(UserExtentFieldController.class);

  /**
   * Injected by Spring and shared by both endpoints.
   */
  @Autowired private UserExtentFieldService userExtentFieldService;

  /**
   * 配置附加字段
   *
   * @param userExtentFieldVos 附加字段
   */
  @ApiOperation("配置附加字段")
  @PostMapping
  public ResponseModel save(
      @ApiParam(name = "userExtentFieldVos", value = "附加字段信息", required = true) @RequestBody
          List<UserExtentFieldVo> userExtentFieldVos) {
    try {
      // The whole list goes to the service in one call, and the reply carries the list the service
      // returns, not the request body.
      List<UserExtentFieldVo> userExtentFields = userExtentFieldService.save(userExtentFieldVos);
      return buildHttpResult(userExtentFields);
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      // Only RuntimeException is turned into an error response here, so other throwables still
      // reach Spring.
      return buildHttpResultForException(e);
    }
  }

  /**
   * 查询所有的配置
   *
   * @return {@link ResponseModel}
   */
  @ApiOperation("查询所有的配置")
  @GetMapping("/findAll")
  public ResponseModel findAll() {
    try {
      // No paging or filtering is applied, so every configuration the service returns is sent.
      List<UserExtentFieldVo> userExtentFields = userExtentFieldService.findAll();
      return buildHttpResult(userExtentFields);
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return buildHttpResultForException(e);
    }
  }
}
