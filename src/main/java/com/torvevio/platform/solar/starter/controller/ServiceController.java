/*
 * Exposes REST endpoints under v1/solar/services to list the services of one register, update or
 * delete a service record and start a data initialization, each making one call into
 * ServiceService. Every handler catches RuntimeException, logs it with its stack trace and returns
 * the base controller's exception response, so service failures reach the client as a
 * ResponseModel rather than escaping the handler.
 */
package com.torvevio.platform.solar.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.solar.starter.entity.ServiceEntity;
import com.torvevio.platform.solar.starter.service.ServiceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(value = "注册中心服务的管理类", tags = "注册中心服务")
@RequestMapping("v1/solar/services")
public class ServiceController extends BaseController {
    /**
     * One static logger is shared by all four endpoints for their caught failures.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceController.class);

    /**
     * Injected by Spring into the field, so the controller must be a container-managed bean for
     * the endpoints to work.
     */
    @Autowired
    private ServiceService serviceService;

    /**
     * registerId is required, so Spring rejects a request without it before this method runs.
     * param is optional and reaches the service as null when omitted.
     */
    @GetMapping("findByRegister")
    @ApiOperation(value = "根据注册中心查询服务", notes = "返回的数据为树结构")
    public ResponseModel findByRegister(@RequestParam @ApiParam("注册中心ID") String registerId,
                                        @RequestParam(required = false) @ApiParam("搜索关键字") String param) {
        try {
            // The keyword passed here may be null, and any filtering on it happens in the service.
            Set<ServiceEntity> services = this.serviceService.findByRegister(registerId, param);
            // The set goes to buildHttpResult, while update passes its entity to buildHttpResultW.
            return this.buildHttpResult(services);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * The entity to update, including its id, comes entirely from the request body.
     */
    @PatchMapping("")
    @ApiOperation("更新服务信息")
    public ResponseModel update(@RequestBody ServiceEntity service) {
        try {
            // The response carries the entity returned by the service, not the one received in the
            // body.
            ServiceEntity entity = this.serviceService.update(service);
            return this.buildHttpResultW(entity);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * The id is a required query parameter here, while the register controller's delete takes its
     * id from the path.
     */
    @DeleteMapping("deleteById")
    @ApiOperation("根据主键删除服务信息")
    public ResponseModel deleteById(@RequestParam @ApiParam("主键ID") String id) {
        try {
            this.serviceService.deleteById(id);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * Mapped to GET, so any plain request to this URL runs initialization.
     */
    @GetMapping("init")
    @ApiOperation("初始化数据")
    public ResponseModel init() {
        try {
            // Initialization returns nothing, so the response only reports success or the caught
            // failure.
            this.serviceService.init();
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
}
