/*
 * Exposes two GET endpoints under v1/solar/traces that hand off to ServiceUrlTraceService: one
 * returns the trace records for a service URL id, the other runs the service's init step on
 * demand. Both handlers follow the same pattern. They catch any RuntimeException, log it with its
 * stack trace, and turn it into an error ResponseModel through BaseController, so the failure
 * reaches the client as a response body.
 */
package com.torvevio.platform.solar.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.solar.starter.service.ServiceUrlTraceService;
import com.torvevio.platform.solar.starter.vo.service.ServiceUrlTraceVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 服务url的调用链路控制类
 */
@RestController
@Api(tags = "注册中心服务接口调用链路管理")
@RequestMapping("v1/solar/traces")
public class ServiceUrlTraceController extends BaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceUrlTraceController.class);

    @Autowired
    private ServiceUrlTraceService serviceUrlTraceService;

    /**
     * 查询注册中心服务接口的链路信息
     * 
     * @param urlId
     *            注册中心服务接口ID
     * @return ResponseModel 响应数据
     */
    @GetMapping("findDetailsByUrl")
    @ApiOperation(value = "查询服务接口的链路信息")
    public ResponseModel findDetailsByUrl(@RequestParam @ApiParam(value = "服务接口ID") String urlId) {
        try {
            // urlId is a required request parameter, so Spring rejects a request without it before
            // this method runs; the value is passed on unchanged.
            List<ServiceUrlTraceVo> traces = this.serviceUrlTraceService.findDetailsByUrl(urlId);
            return buildHttpResult(traces);
        } catch (RuntimeException e) {
            // Passing the exception as the last argument keeps the stack trace in the log even
            // when getMessage() is null.
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * 手动初始化调用链路数据
     * 
     * @return ResponseModel 响应数据
     */
    @GetMapping("init")
    @ApiOperation("初始化数据")
    public ResponseModel init() {
        try {
            // init returns nothing, so the success response below carries no data.
            this.serviceUrlTraceService.init();
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

}
