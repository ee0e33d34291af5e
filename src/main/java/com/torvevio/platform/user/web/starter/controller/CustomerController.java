/*
 * Exposes two read-only GET endpoints under /v1/customers that pass every query parameter to
 * CustomerService as a condition map: one returns the full list and one returns a page. Each
 * request first checks that a service bean was injected. It then turns the result, or any runtime
 * failure, into a ResponseModel through BaseController helpers.
 */
package com.torvevio.platform.user.web.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user.common.service.CustomerService;
import com.torvevio.platform.user.common.vo.CustomerVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 *
 * 客户信息相关查询
 */
@RestController
@Api(tags = "客户信息")
@RequestMapping(value = "/v1/customers")
public class CustomerController extends BaseController {

  private static final Logger LOGGER = LoggerFactory.getLogger(CustomerController.class);

  /**
   * With optional injection the application starts even without a CustomerService bean and this
   * field stays null, so each handler fails per request instead of at startup.
   */
  @Autowired(required = false)
  private CustomerService customerService;

  @ApiOperation(value = "根据传入的条件查询所有客户信息")
  @GetMapping("findAllByConditions")
  public ResponseModel findAllByConditions(@RequestParam Map<String, Object> params) {
    try {
      // Validate.notNull throws a NullPointerException with this message. That is a
      // RuntimeException, so the catch below logs it and returns an error response instead of
      // letting it escape.
      Validate.notNull(customerService, "请实现服务：com.torvevio.platform.user.common.service.CustomerService");

      List<CustomerVo> customers = customerService.finAllByConditions(params);
      return buildHttpResultW(customers);
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }

  @ApiOperation(value = "根据传入的条件分页查询客户信息")
  @GetMapping("findByConditions")
  public ResponseModel findByConditions(@RequestParam Map<String, Object> params, @PageableDefault(50) Pageable pageable) {
    try {
      Validate.notNull(customerService, "请实现服务：com.torvevio.platform.user.common.service.CustomerService");

      Page<CustomerVo> page = customerService.findByConditions(params, pageable);
      return buildHttpResultW(page);
    } catch (RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
      return this.buildHttpResultForException(e);
    }
  }
}
