/*
 * Provides one POST endpoint under /v1/task/dynamicTaskSharding that starts a sharding task. The
 * JSON body is bound to a DTO and passed unchanged to the sharding service. The service's return
 * value is wrapped by buildHttpResult. Runtime exceptions are logged and converted into an error
 * ResponseModel instead of propagating.
 */
package com.torvevio.nebula.task.local.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.nebula.task.dto.DynamicTaskShardingDto;
import com.torvevio.nebula.task.local.service.DynamicTaskShardingService;

import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 定时任务拓展的controller层
 *
 */
@RestController
@RequestMapping("/v1/task/dynamicTaskSharding")
public class DynamicTaskShardingController extends BaseController {
    @Autowired
    private DynamicTaskShardingService dynamicTaskShardingService;

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskShardingController.class);

    @ApiOperation(value = "异步立刻执行定时任务")
    @PostMapping("/executeShardingTask")
    public ResponseModel executeShardingTask(
            @RequestBody
            DynamicTaskShardingDto dto) {
        try {
            // The service result becomes the response payload. The controller adds no validation
            // of the DTO before the call.
            return buildHttpResult(dynamicTaskShardingService.executeShardingTask(dto));
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here, so this catch covers every unchecked failure
            // raised by the service call.
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

}
