/*
 * Exposes read-only HTTP queries under /v1/task/dynamicTaskLogs for dynamic task scheduler log
 * records, all served by the injected log service. Each handler builds or receives query
 * conditions, calls the service, and hands the result to the BaseController helper that wraps it
 * in a ResponseModel. Any exception from the service is caught and turned into an error
 * ResponseModel by buildHttpResultForException, so the handler itself does not throw. Paged
 * endpoints take 50 records per page unless the caller sends a size.
 */
package com.torvevio.nebula.task.local.controller;

import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.nebula.task.dto.DynamicTaskSchedulerLogDto;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerLogVoService;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerLogVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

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
 * 定时任务日志拓展的controller层
 *
 */
@RestController
@RequestMapping("/v1/task/dynamicTaskLogs")
public class DynamicTaskSchedulerLogController extends BaseController {
    /**
     * Single service instance shared by all three handlers; the controller keeps no other state.
     */
    @Autowired
    private DynamicTaskSchedulerLogVoService dynamicTaskSchedulerLogVoService;

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskSchedulerLogController.class);

    /**
     * The dynamicTaskScheduler request value is used only as a task id, so this endpoint runs the
     * same paged service query as findByConditions with taskId as the sole condition. For example,
     * dynamicTaskScheduler=T1&page=2 asks for the third page of up to 50 log rows for task T1,
     * because page numbering starts at 0.
     */
    @ApiOperation(value = "按照关联的 对应的动态日志进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
    @GetMapping(value = "/findDetailsByDynamicTaskScheduler")
    public ResponseModel findDetailsByDynamicTaskScheduler(@PageableDefault(50)
                                                           @ApiParam(name = "pageable", value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50")
                                                           Pageable pageable,
                                                           @RequestParam("dynamicTaskScheduler")
                                                           @ApiParam(value = "关联的 对应的动态日志")
                                                           String dynamicTaskScheduler) {
        try {
            // A fresh DTO leaves every other filter field at its default, so only taskId narrows
            // the query.
            DynamicTaskSchedulerLogDto conditions = new DynamicTaskSchedulerLogDto();
            conditions.setTaskId(dynamicTaskScheduler);
            Page<DynamicTaskSchedulerLogVo> results = dynamicTaskSchedulerLogVoService.findByConditions(pageable, conditions);
            return buildHttpResultW(results);
        } catch (Exception e) {
            // The full stack trace is logged before the exception becomes an error response,
            // because that response does not carry it to the server log.
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Looks up one log record by primary key and passes whatever the service returns straight to
     * buildHttpResultW.
     */
    @ApiOperation(value = "按照主键进行查询明细查询，查询的明细包括当前业务表单所有的关联属性。")
    @GetMapping(value = "/findDetailsById")
    public ResponseModel findDetailsById(@RequestParam("id")
                                         @ApiParam("主键")
                                         String id) {
        try {
            DynamicTaskSchedulerLogVo result = dynamicTaskSchedulerLogVoService.findById(id);
            return buildHttpResultW(result);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * Spring binds the conditions DTO from the request's query parameters, and the DTO goes to the
     * service unchanged together with the page settings.
     */
    @ApiOperation(value = "该方法用于按照分页标准，对动态任务日志列表进行查询，并按照开始执行时间进行倒序排列")
    @GetMapping(value = "/findByConditions")
    public ResponseModel findByConditions(@PageableDefault(50)
                                          @ApiParam(name = "pageable", value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50")
                                          Pageable pageable,
                                          @ApiParam(name = "DynamicTaskSchedulerLogDto", value = "任务ID编号（必须传入）", required = true)
                                          DynamicTaskSchedulerLogDto conditions) {
        try {
            Page<DynamicTaskSchedulerLogVo> results = dynamicTaskSchedulerLogVoService.findByConditions(pageable, conditions);
            return buildHttpResultW(results);
        } catch (Exception e) {
            // Errors are converted to a response by the same helper the other handlers use.
            return buildHttpResultForException(e);
        }
    }
}
