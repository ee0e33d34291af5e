/*
 * Exposes REST endpoints under v1/solar/registers that create, update, delete and read register
 * records, each handing the work to RegisterService. Create and update take the whole entity from
 * the JSON body and also pass the current principal from the base controller. Delete takes the id
 * from the path and findById from a query parameter, while findAll takes no input. Every result is
 * wrapped into a ResponseModel by one of the base controller's builders.
 */
package com.torvevio.platform.solar.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.service.RegisterService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every endpoint catches only RuntimeException, logs it and returns it as an error response
 * instead of letting it propagate.
 */
@RestController
@Api(tags = "注册中心管理")
@RequestMapping("v1/solar/registers")
public class RegisterController extends BaseController {
    /**
     * A single static logger serves every endpoint in this controller and records each caught
     * failure before the error response is built.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterController.class);

    /**
     * Injected by Spring into the field after construction, so the endpoints only work on a
     * controller instance managed by the container.
     */
    @Autowired
    private RegisterService registerService;

    @ApiOperation("创建一个注册中心")
    @PostMapping("")
    public ResponseModel create(@RequestBody @ApiParam(name = "registerEntity", value = "新创建的注册中心对象") RegisterEntity registerEntity) {
        try {
            // This is inside the try block, so a runtime failure while getting the principal is
            // also returned as an error response.
            Principal principal = this.getPrincipal();
            // The service gets both the entity from the body and the caller's principal; the
            // controller does no validation of its own before this call.
            RegisterEntity result = this.registerService.create(registerEntity, principal);
            // Endpoints that return data use buildHttpResultW, while deleteById, which returns
            // nothing, uses the no-argument buildHttpResult.
            return this.buildHttpResultW(result);
        } catch (RuntimeException e) {
            // Passing the exception as the last argument makes SLF4J log its stack trace, not just
            // the message.
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据主键删除一个注册中心")
    @DeleteMapping("/{id}")
    public ResponseModel deleteById(@PathVariable("id") @ApiParam(value = "主键", name = "id", required = true) String id) {
        try {
            // The id comes from the path here, while findById below takes it as a query parameter.
            this.registerService.deleteById(id);
            // The service returns nothing here, so the response carries no entity, only the
            // outcome.
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    /**
     * The mapping has no id in the path, so the id of the record to update must be in the request
     * body.
     */
    @ApiOperation("根据ID更新注册中心")
    @PatchMapping("")
    public ResponseModel update(@RequestBody @ApiParam(name = "注册中心更新实体", value = "registerEntity")RegisterEntity registerEntity) {
        try {
            Principal principal = this.getPrincipal();
            // Update gets the principal just as create does, so both writes can record who made
            // the change.
            RegisterEntity result = this.registerService.update(registerEntity, principal);
            return this.buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("根据ID查询注册中心")
    @GetMapping("/findById")
    public ResponseModel findById(@RequestParam("id")String id) {
        try {
            // Whatever the service returns, including null, is handed to the builder unchanged.
            RegisterEntity result = this.registerService.findById(id);
            return this.buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation("查询系统里面所有的注册中心")
    @GetMapping("/findAll")
    public ResponseModel findAll() {
        try {
            // The full list is fetched in one call, with no paging or filtering in this
            // controller.
            List<RegisterEntity> result = this.registerService.findAll();
            return this.buildHttpResultW(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return this.buildHttpResultForException(e);
        }
    }
}
