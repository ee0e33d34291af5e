/*
 * Exposes REST endpoints under /v1/formengine/instanceContexts that save, list, look up by name
 * and delete the context entries of one form instance. Each endpoint hands its work to the
 * injected InstanceContextService. Every handler wraps its service call in a try block, logs any
 * exception with its stack trace and turns it into a response through the base class's
 * buildHttpReslutForException. Service failures therefore come back as a response body rather than
 * leaving the controller. The handlers share no state besides the injected service.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.entity.InstanceContextEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.InstanceContextService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/formengine/instanceContexts")
public class InstanceContextController extends BaseController{

    /**
     * Used by all handlers to log the message and stack trace of any exception caught from the
     * service.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceContextController.class);

    @Autowired
    private InstanceContextService instanceContextService;
    
    /**
     * The request body carries the whole list of entries, while instanceId arrives as a query
     * parameter; the service receives the id first, then the list.
     */
    @PostMapping("")
    @ApiOperation(value = "保存表单实例上下文明细", notes = "保存表单实例上下文明细")
    public ResponseModel save(@RequestBody @ApiParam(name = "表单实例上下文明细", required = true) List<InstanceContextEntity> instanceContexts, 
        @RequestParam(name = "instanceId") @ApiParam(value = "表单实例ID", required = true) String instanceId){
        try {
            // The list variable is replaced by what the service returns, so the response is built
            // from the saved entries rather than the submitted ones.
            instanceContexts = this.instanceContextService.save(instanceId, instanceContexts);
            return buildHttpReslut(instanceContexts, new String[]{"instance"});
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return buildHttpReslutForException(ex);
        }
    }
    
    @GetMapping("/findByInstanceId")
    @ApiOperation(value = "查询表单实例上下文明细", notes = "查询表单实例上下文明细")
    public ResponseModel findByInstanceId(@RequestParam(name = "instanceId") @ApiParam(value = "表单实例ID", required = true) String instanceId){
        try {
            List<InstanceContextEntity> instanceContexts = this.instanceContextService.findByInstanceId(instanceId);
            return buildHttpReslutW(instanceContexts, new String[]{""});
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return buildHttpReslutForException(ex);
        }
    }
    
    @GetMapping("/findByInstanceIdAndName")
    @ApiOperation(value = "根绝name查询表单实例上下文明细", notes = "根绝name查询表单实例上下文明细")
    public ResponseModel findByInstanceIdAndName(@RequestParam(name = "instanceId") @ApiParam(value = "表单实例ID", required = true) String instanceId,
        @RequestParam(name = "name") @ApiParam(value = "上下文明细名称", required = true) String name){
        try {
            // Both instanceId and name are required query parameters; the single entity the
            // service returns becomes the response payload.
            InstanceContextEntity instanceContext = this.instanceContextService.findByInstanceIdAndName(instanceId, name);
            return buildHttpReslutW(instanceContext, "");
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return buildHttpReslutForException(ex);
        }
    }
    
    @DeleteMapping("/deleteByInstanceIdAndName")
    @ApiOperation(value = "根据表单实例删除上下文的值", notes = "根据表单实例ID和上下文name删除上下文value")
    public ResponseModel deleteByInstanceIdAndName(
            @RequestParam(name = "instanceId") @ApiParam(value = "表单实例ID", required = true) String instanceId,
            @RequestParam(name = "name") @ApiParam(value = "上下文明细名称", required = true) String name) {
        try {
            this.instanceContextService.deleteByInstanceIdAndName(instanceId, name);
            // Deletion builds a response with no payload, so only the absence of an exception
            // response signals that the delete went through.
            return buildHttpReslut();
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return buildHttpReslutForException(ex);
        }
    }
}
