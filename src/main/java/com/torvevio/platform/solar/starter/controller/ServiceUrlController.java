/*
 * Exposes read endpoints under v1/solar/service/urls for the URLs of a service: a list for one
 * service with an optional search keyword, the details of one URL by id, and the URLs linking an
 * upstream service to a downstream one. A further GET endpoint runs initialization. Each handler
 * calls ServiceUrlService once and passes the result to a base controller builder, together with a
 * set of name strings that differs per endpoint. Runtime failures are logged and returned as the
 * base controller's exception response.
 */
package com.torvevio.platform.solar.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.solar.starter.entity.ServiceUrlEntity;
import com.torvevio.platform.solar.starter.service.ServiceUrlService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "注册中心服务接口")
@RequestMapping("v1/solar/service/urls")
public class ServiceUrlController extends BaseController {
    /**
     * One static logger is shared by all four endpoints.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceUrlController.class);

    /**
     * Injected by Spring into the field, so the endpoints need a container-managed controller.
     */
    @Autowired
    private ServiceUrlService serviceUrlService;

    /**
     * serviceId is required. param is optional and reaches the service as null when omitted.
     */
    @GetMapping("findDetailsByService")
    @ApiOperation("查询服务下的接口")
    public ResponseModel findDetailsByService(@RequestParam("serviceId") @ApiParam("服务ID") String serviceId,
                                              @RequestParam(required = false) @ApiParam("搜索关键字") String param) {
        try {
            // The list is returned in the order the service produces; this controller neither
            // sorts nor filters it.
            List<ServiceUrlEntity> urls = this.serviceUrlService.findDetailsByService(serviceId, param);
            // Only the tags name goes with the list, while the single-URL lookup below also passes
            // parameters.
            return buildHttpResultW(urls, "tags");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @GetMapping("findDetailsById")
    @ApiOperation("根据ID查询接口明细")
    public ResponseModel findDetailsById(@RequestParam("id")@ApiParam("主键id") String id) {
        try {
            // An id with no match is handled inside the service; any runtime exception it throws
            // becomes the error response below.
            ServiceUrlEntity serviceUrl = this.serviceUrlService.findDetailsById(id);
            // The detail lookup passes both tags and parameters to the builder, one more than the
            // list endpoint.
            return this.buildHttpResultW(serviceUrl, "tags", "parameters");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Both service ids are required query parameters; Spring rejects a request missing either one
     * before this method runs.
     */
    @ApiOperation("根据上下游查询调用接口")
    @GetMapping("findByParentServiceAndChildService")
    public ResponseModel findByParentServiceAndChildService(@RequestParam @ApiParam("上游服务ID") String parentServiceId,
                                                            @RequestParam @ApiParam("下游服务ID") String childServiceId) {
        try {
            Set<ServiceUrlEntity> urls = this.serviceUrlService.findByParentServiceAndChildService(parentServiceId, childServiceId);
            // The names include the dotted form parents.service next to service and parents.
            return this.buildHttpResultW(urls, "service", "parents", "parents.service");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Mapped to GET like the services init endpoint, so a plain request to this URL runs
     * initialization.
     */
    @GetMapping("init")
    @ApiOperation("初始化数据")
    public ResponseModel init() {
        try {
            // Initialization returns nothing, so success is reported with the no-argument builder.
            this.serviceUrlService.init();
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
