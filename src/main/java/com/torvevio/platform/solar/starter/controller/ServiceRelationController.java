/*
 * Serves one read endpoint under v1/solar/service/relations that loads the dependency relations
 * between services for one register. It calls ServiceRelationService once and returns the set
 * through buildHttpResultW, turning any runtime failure into a logged error response.
 */
package com.torvevio.platform.solar.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.solar.starter.entity.ServiceRelationEntity;
import com.torvevio.platform.solar.starter.service.ServiceRelationService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("v1/solar/service/relations")
@Api(value = "注册中心服务关系依赖", tags = "注册中心服务关系依赖控制类")
public class ServiceRelationController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceRelationController.class);

    @Autowired
    private ServiceRelationService serviceRelationService;

    @GetMapping("findDetailsByRegisterId")
    @ApiOperation(value = "查询服务间的依赖关系", notes = "查询接口")
    public ResponseModel findDetailsByRegisterId(
            @ApiParam(name = "registerId", value = "注册中心id") String registerId) {
        try {
            Set<ServiceRelationEntity> serviceRelations = this.serviceRelationService.findDetailsByRegisterId(registerId);
            // The names parent and child are passed to the builder along with the relation set.
            return this.buildHttpResultW(serviceRelations, "parent", "child");
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
}
