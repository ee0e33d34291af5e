/*
 * Serves one read endpoint under v1/solar/service/instances that fetches the instances of a single
 * service through ServiceInstanceService. The handler wraps the resulting set with the base
 * controller's buildHttpResultW.
 */
package com.torvevio.platform.solar.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.solar.starter.entity.ServiceInstanceEntity;
import com.torvevio.platform.solar.starter.service.ServiceInstanceService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "注册中心服务实例")
@RequestMapping("v1/solar/service/instances")
public class ServiceInstanceController extends BaseController {
    /**
     * A static logger used only by this controller's single endpoint.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceInstanceController.class);
    
    /**
     * Injected by Spring into the field after construction.
     */
    @Autowired
    private ServiceInstanceService serviceInstanceService;

    /**
     * serviceId is a required query parameter, and Spring rejects a request without it before this
     * method runs. Runtime failures in the lookup are logged and returned as an error response.
     */
    @GetMapping("/findByService")
    @ApiOperation("查询服务的实例信息")
    public ResponseModel findByService(@RequestParam("serviceId") @ApiParam("服务ID") String serviceId) {
        try {
            // An empty set is not treated as an error here; it goes to the builder like any other
            // result.
            Set<ServiceInstanceEntity> instances = this.serviceInstanceService.findByService(serviceId);
            return this.buildHttpResultW(instances);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            // Called without this., but this is the same inherited base controller method the
            // other handlers use.
            return buildHttpResultForException(e);
        }
    }
}
