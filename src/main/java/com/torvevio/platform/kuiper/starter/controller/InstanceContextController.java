/*
 * Serves the REST endpoints under /v1/kuiper/instanceContexts, which save, list, read and delete
 * the named context entries of a form instance. Entries are addressed by instance id, and single
 * entries also by name. Each handler makes one call to the injected InstanceContextService and
 * wraps the outcome with the BaseController helpers. Only RuntimeException is caught; it is logged
 * with its stack trace and turned into an error ResponseModel instead of reaching the client as an
 * exception.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.InstanceContextEntity;
import com.torvevio.platform.kuiper.starter.service.InstanceContextService;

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

/**
 * 表单实例上下文控制器
 * 包含上下文的查询，保存，删除等功能
 */
@RestController
@RequestMapping(value = "/v1/kuiper/instanceContexts")
public class InstanceContextController extends BaseController {

    /**
     * 表单实例上下文控制器系统日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(InstanceContextController.class);
    /**
     * 表单实例上下文服务接口
     */
    @Autowired
    private InstanceContextService instanceContextService;

    /**
     * 保存上下文信息
     * @param instanceContexts
     *            表单实例上下文明细
     * @param instanceId
     *            表单实例ID
     * @return ResponseModel
     */
    @PostMapping(value = "")
    @ApiOperation(value = "保存表单实例上下文明细", notes = "保存表单实例上下文明细")
    public ResponseModel save(@RequestBody @ApiParam(name="表单实例上下文明细", required = true)List<InstanceContextEntity> instanceContexts,
                              @RequestParam(name = "instanceId") @ApiParam(value = "表单实例ID",required = true) String instanceId){
        // Both the JSON body and the instanceId parameter are required. The service takes the
        // instance id first and the list second, and the list it returns, not the request body, is
        // what goes back to the caller.
        try {
            List<InstanceContextEntity> savedInstanceContexts = instanceContextService.save(instanceId, instanceContexts);
            return super.buildHttpResultW(savedInstanceContexts);
        } catch (RuntimeException ex) {
            // Only unchecked exceptions are handled; the error response comes from
            // buildHttpResultForException, as in every other handler of this class.
            LOGGER.error(ex.getMessage(), ex);
            return super.buildHttpResultForException(ex);
        }
    }

    /**
     * 根据表单实例查询上下文明细
     * @param instanceId
     *            表单实例ID
     * @return ResponseModel
     */
    @GetMapping(value = "/findByInstanceId")
    @ApiOperation(value = "查询表单实例上下文明细", notes = "查询表单实例上下文明细")
    public ResponseModel findByInstanceId(@RequestParam(name = "instanceId") @ApiParam(value = "表单实例ID", required = true) String instanceId){
        try {
            List<InstanceContextEntity> instanceContexts = instanceContextService.findByInstanceId(instanceId);
            // Returns every entry of the instance as a List and passes one empty string to
            // buildHttpResultW as its extra argument, as findByInstanceIdAndName also does.
            return super.buildHttpResultW(instanceContexts, "");
        } catch (RuntimeException ex) {
            LOGGER.error(ex.getMessage(), ex);
            return super.buildHttpResultForException(ex);
        }
    }

    /**
     * 根据name查询表单实例上下文明细
     * @param instanceId
     *            表单实例ID
     * @param name
     *            上下文明细名称
     * @return ResponseModel
     */
    @GetMapping(value = "/findByInstanceIdAndName")
    @ApiOperation(value = "根绝name查询表单实例上下文明细", notes = "根绝name查询表单实例上下文明细")
    public ResponseModel findByInstanceIdAndName(@RequestParam(name = "instanceId") @ApiParam(value = "表单实例ID", required = true) String instanceId,
                                                 @RequestParam(name = "name") @ApiParam(value = "上下文明细名称", required = true) String name){
        try {
            // Looks up one entry by the instance id and name pair; what comes back when nothing
            // matches is decided by the service.
            InstanceContextEntity instanceContext = instanceContextService.findByInstanceIdAndName(instanceId, name);
            return super.buildHttpResultW(instanceContext, "");
        } catch (RuntimeException ex) {
            LOGGER.error(ex.getMessage(), ex);
            return super.buildHttpResultForException(ex);
        }
    }

    /**
     * 根据表单实例删除上下文明细
     * @param instanceId
     *            表单实例ID
     * @param name
     *            上下文名称
     * @return ResponseModel
     */
    @DeleteMapping(value = "/deleteByInstanceIdAndName")
    @ApiOperation(value = "根据表单实例删除上下文的值", notes = "根据表单实例ID和上下文name删除上下文value")
    public ResponseModel deleteByInstanceIdAndName(@RequestParam(name = "instanceId") @ApiParam(value = "表单实例ID", required = true) String instanceId,
                                                   @RequestParam(name = "name") @ApiParam(value = "上下文明细名称", required = true) String name){
        try {
            // The service returns nothing, so on success the response is built with
            // buildHttpResult and carries no data.
            instanceContextService.deleteByInstanceIdAndName(instanceId, name);
            return super.buildHttpResult();
        } catch (RuntimeException ex) {
            // A failed delete is logged and reported as an error response, the same as a failed
            // save or lookup.
            LOGGER.error(ex.getMessage(), ex);
            return super.buildHttpResultForException(ex);
        }
    }
}
