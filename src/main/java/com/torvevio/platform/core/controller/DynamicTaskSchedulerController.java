/*
 * REST endpoints under /v1/nebula/dynamicTasks that create, update, start, stop, query and delete
 * dynamic scheduled tasks by handing each call to DynamicTaskSchedulerService. Create and update
 * receive the task as a JSON string, parsed with fastjson, and the script text as a separate
 * parameter, and both pass the caller's principal to the service. Each handler catches
 * RuntimeException and turns it into an error ResponseModel through buildHttpResultForException,
 * so a service refusal comes back as a response and does not propagate. Per the endpoint notes,
 * start and stop only change the stored status, and the master node acts on it at its next status
 * scan.
 */
package com.torvevio.platform.core.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.core.entity.DynamicTaskSchedulerEntity;
import com.torvevio.platform.core.service.DynamicTaskSchedulerService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.security.Principal;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 动态定时任务管理Controller
 */
@RestController
@RequestMapping("/v1/nebula/dynamicTasks")
public class DynamicTaskSchedulerController extends BaseController {
    /**
     * Field-injected service that every handler in this controller delegates to.
     */
    @Autowired
    private DynamicTaskSchedulerService dynamicTaskSchedulerService;

    @ApiOperation(value = "创建一个新的定时任务")
    @RequestMapping(value = "", method = RequestMethod.POST)
    public ResponseModel create(
        @RequestParam("taskstr") @ApiParam(name = "taskstr", value = "以json字符串形式表单的动态任务描述") String taskstr,
        @RequestParam("scriptContent") @ApiParam(name = "scriptContent", value = "目前仅支持groovy形式的脚本内容") String scriptContent) {
        try {
            Principal principal = this.getPrincipal();
            // fastjson maps the JSON fields onto a new entity. Malformed JSON raises fastjson's
            // JSONException, a RuntimeException, which the catch below turns into an error
            // response.
            DynamicTaskSchedulerEntity task = JSONObject.parseObject(taskstr, DynamicTaskSchedulerEntity.class);
            // The service gets the parsed task, the raw script text and the principal read just
            // above, and its returned task replaces the parsed one.
            task = dynamicTaskSchedulerService.create(task, scriptContent, principal);

            // Unlike update, create passes the property name "script" to buildHttpResultW along
            // with the saved task.
            return buildHttpResultW(task, new String[]{"script"});
        } catch (RuntimeException e) {
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "更新一个指定的task状态，只有状态同时处于“有效”的“未工作”任务，才能进行更新操作", notes = "该方法仅提供对一些基本属性进行更新")
    @RequestMapping(value = "", method = RequestMethod.PATCH)
    public ResponseModel update(@RequestParam("taskstr") @ApiParam(name = "taskstr", value = "以json字符串形式表单的动态任务描述") String taskstr,
        @RequestParam("scriptContent") @ApiParam(name = "scriptContent", value = "目前仅支持groovy形式的脚本内容") String scriptContent) {
        try {
            Principal principal = this.getPrincipal();
            DynamicTaskSchedulerEntity task = JSONObject.parseObject(taskstr, DynamicTaskSchedulerEntity.class);
            // The operation text allows updates only for a task that is valid and not working. Any
            // refusal from the service arrives as a RuntimeException and becomes an error
            // response.
            task = dynamicTaskSchedulerService.update(task, scriptContent, principal);

            return buildHttpResultW(task);
        } catch (RuntimeException e) {
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "停止指定的任务，只有处于“运行中”的任务能够被停止", notes = "由于当前的“轻质请求”可能不来自于master节点，所以这里只是更改任务状态，以便master节点下一次任务状态扫描时停止该节点")
    @RequestMapping(value = "/updateInvalidByTaskCode", method = RequestMethod.PATCH)
    public ResponseModel updateInvalidByTaskCode(
        @RequestParam("taskCodes") @ApiParam(name = "taskCodes", value = "可以一次传入多个需要强制停止的动态任务编号code(可以是多个)") String[] taskCodes) {
        try {
            // Spring binds taskCodes from a repeated or comma-separated request parameter, so
            // "a,b" becomes two codes, and the whole array goes to the service in a single call.
            dynamicTaskSchedulerService.updateInvalidByTaskCode(taskCodes);
            // On success the response carries no data.
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "停止指定的任务，只有处于“运行中”的任务能够被停止", notes = "由于当前的“轻质请求”可能不来自于master节点，所以这里只是更改任务状态，以便master节点下一次任务状态扫描时停止该节点")
    @RequestMapping(value = "/interrupt", method = RequestMethod.POST)
    public ResponseModel interrupt(@RequestParam("taskCode") @ApiParam(name = "taskCode", value = "指定的动态任务编号信息") String taskCode) {
        try {
            // Takes a single code where updateInvalidByTaskCode takes several, although both
            // endpoints use the same operation text.
            dynamicTaskSchedulerService.interrupt(taskCode);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "启动指定的任务", notes = "由于当前的“启动请求”可能不来自于master节点，所以这里只是更改任务状态，以便master节点下一次任务状态扫描时启动该节点,无效任务也可以使用该方法，一旦使用无效任务就会变成有效任务")
    @RequestMapping(value = "/start", method = RequestMethod.POST)
    public ResponseModel start(@RequestParam("taskCode") @ApiParam(name = "taskCode", value = "指定的动态任务编号信息") String taskCode) {
        try {
            // Per the notes, this also turns an invalid task into a valid one. On success the
            // response is empty.
            dynamicTaskSchedulerService.start(taskCode);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询当前已设定所有动态任务，无论其状态如何；并且返回信息按照创建时间倒序排列。")
    @RequestMapping(value = "/findAll", method = RequestMethod.GET)
    public ResponseModel findAll() {
        try {
            // Per the operation text, the service returns every task whatever its status, newest
            // first. The set is wrapped as received.
            Set<DynamicTaskSchedulerEntity> results = dynamicTaskSchedulerService.findAll();
            return buildHttpResultW(results);
        } catch (RuntimeException e) {
            return buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "按照指定的任务业务编号，查询动态任务详细情况。只包括动态任务的基本信息和可能的创建者、修改者信息")
    @RequestMapping(value = "/findByTaskCode", method = RequestMethod.GET)
    public ResponseModel findByTaskCode(
        @RequestParam(name = "taskCode", required = false) @ApiParam(name = "taskCode", value = "任务唯一编号（只能由英文、数字、下杠构成）", required = false) String taskCode) {
        try {
            // taskCode is optional on this endpoint, so a null code can reach the service.
            DynamicTaskSchedulerEntity result = dynamicTaskSchedulerService.findByTaskCode(taskCode);
            return this.buildHttpResultW(result);
        } catch (RuntimeException e) {
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "查询当前已设定所有动态任务，无论其状态如何；并且返回信息按照创建时间倒序排列。")
    @RequestMapping(value = "/findByConditions", method = RequestMethod.GET)
    public ResponseModel findByConditions(
        @PageableDefault(50) @ApiParam(name = "pageable", value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50") Pageable pageable,
        @RequestParam(name = "taskType", required = false) @ApiParam(name = "taskType", value = "任务类型：1、一次性执行；2：周期性执行", required = false) Integer taskType,
        @RequestParam(name = "taskCode", required = false) @ApiParam(name = "taskCode", value = "任务唯一编号（只能由英文、数字、下杠构成）", required = false) String taskCode,
        @RequestParam(name = "tstatus", required = false) @ApiParam(name = "tstatus", value = "任务状态：0：无效任务；1、有效任务", required = false) Integer tstatus,
        @RequestParam(name = "workingStatus", required = false) @ApiParam(name = "workingStatus", value = "工作状态：0：要求运行， 1：人工停止，2：已运行", required = false) Integer workingStatus,
        @RequestParam(name = "taskDesc", required = false) @ApiParam(name = "taskDesc", value = "任务中文说明（任务名）", required = false) String taskDesc,
        @RequestParam(name = "invokeType", required = false) @ApiParam(name = "invokeType", value = "定时器任务内容的执行方式：1：groovy脚本执行器；2：基于注解的Java method", required = false) Integer invokeType) {
        try {
            // Every filter is optional and is passed on as received, null included. Without paging
            // parameters the size defaults to 50, so ?page=2 asks for the third page of 50 rows.
            Page<DynamicTaskSchedulerEntity> results = this.dynamicTaskSchedulerService.findByConditions(pageable,
                taskType, taskCode, tstatus, workingStatus, taskDesc, invokeType);
            return this.buildHttpResultW(results);
        } catch (RuntimeException e) {
            return this.buildHttpResultForException(e);
        }
    }

    @ApiOperation(value = "按照指定的任务业务编号，删除该条任务，只有已停止的groovy类型的任务才能删除")
    @DeleteMapping(value = "/deleteByTaskcode")
    public ResponseModel deleteTaskBytaskcode(
        @RequestParam(name = "taskcode") @ApiParam(name = "taskcode", value = "指定定时任务的taskcode", required = true) String taskcode) {
        try {
            // The parameter is spelled taskcode, with a lower-case c, unlike taskCode on the other
            // endpoints. Per the notes only stopped groovy tasks may be deleted, and a refusal
            // comes back through the catch.
            this.dynamicTaskSchedulerService.deleteByTaskcode(taskcode);
            return this.buildHttpResult();
        } catch (RuntimeException e) {
            return this.buildHttpResultForException(e);
        }
    }
}
