/*
 * Exposes REST endpoints under /v1/task/dynamicTasks that create, update, query, start, stop, run
 * once and delete dynamic tasks, each by delegating to DynamicTaskSchedulerVoService. Every
 * endpoint catches RuntimeException and turns it into an error ResponseModel through
 * BaseController, so failures come back as a response body rather than propagating. The
 * single-task lookup scopes by the configured application name and the current tenant code. The
 * other endpoints pass the service only task data and codes, with no scope values.
 */
package com.torvevio.nebula.task.local.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.nebula.task.dto.DynamicTaskSchedulerDto;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerVoService;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 定时任务拓展的controller层
 *
 */
@RestController("nebulaDynamicTaskSchedulerController")
@RequestMapping("/v1/task/dynamicTasks")
public class DynamicTaskSchedulerController extends BaseController {
    @Autowired
    private DynamicTaskSchedulerVoService dynamicTaskSchedulerVoService;
    /**
     * Read only by findByTaskCode, to get the application name.
     */
    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskSchedulerController.class);

    /**
     * Wraps the prefix returned by preModify in a response. Exceptions are logged with their stack
     * trace before the error response is built.
     */
    @ApiOperation(value = "由于动态任务使用创建授权标签来避免重复提交的问题。所以在创建/修改营销政策单前，需要使用该方法获得预授权。预授权成功后，才能通过预授权信息进行添加，")
    @PostMapping("/preSave")
    public ResponseModel preSave() {
        try {
            String prefix = dynamicTaskSchedulerVoService.preModify();
            return buildHttpResult(prefix);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * 创建定时任务
     *
     * @param taskstr 被创建的定时任务信息
     * @param scriptContent groovy脚本内容
     * @return 创建后的定时任务信息
     */
    @ApiOperation("创建一个新的定时任务，目前只能创建1：groovy脚本执行器；3、全动态调用任务")
    @RequestMapping(value = "", method = RequestMethod.POST)
    public ResponseModel create(
            @RequestParam("taskstr") @ApiParam(name = "taskstr", value = "以json字符串形式表单的动态任务描述") String taskstr,
            @RequestParam("scriptContent") @ApiParam(name = "scriptContent", value = "groovy脚本内容") String scriptContent) {
        // Both form parameters are required by default, so Spring rejects a request that lacks
        // either one before this body runs.
        try {
            // fastjson throws JSONException, a RuntimeException, on malformed JSON, so bad input
            // lands in the catch below.
            DynamicTaskSchedulerVo task = JSONObject.parseObject(taskstr, DynamicTaskSchedulerVo.class);
            dynamicTaskSchedulerVoService.create(task,scriptContent);
            // Responds with the same object reference that was passed to create, so any values the
            // service set on it appear in the reply.
            return buildHttpResultW(task);
        } catch (RuntimeException e) {
            // Unlike most endpoints here, create and update return the error response without
            // logging the exception.
            return buildHttpResultForException(e);
        }
    }

    /**
     * 更新指定的定时任务的基本属性
     *
     * @param taskstr 被更新的定时任务信息
     * @param scriptContent groovy脚本内容
     * @return 更新后的定时任务信息
     */
    @ApiOperation(value = "更新一个指定的task状态，只有状态同时处于“有效”的“未工作”任务，才能进行更新操作", notes = "该方法仅提供对一些基本属性进行更新")
    @RequestMapping(value = "", method = RequestMethod.PATCH)
    public ResponseModel update(
            @RequestParam("taskstr") @ApiParam(name = "taskstr", value = "以json字符串形式表单的动态任务描述") String taskstr,
            @RequestParam("scriptContent") @ApiParam(name = "scriptContent", value = "目前仅支持groovy形式的脚本内容") String scriptContent) {
        try {
            DynamicTaskSchedulerVo task = JSONObject.parseObject(taskstr, DynamicTaskSchedulerVo.class);
            // Unlike create, the response uses the object the service returns, not the parsed
            // input.
            task = dynamicTaskSchedulerVoService.update(task,scriptContent);
            return buildHttpResultW(task);
        } catch (RuntimeException e) {
            return buildHttpResultForException(e);
        }
    }

    /**
     * 查询当前已设定所有动态任务，无论其状态如何；<br>
     * 并且返回信息按照创建时间倒序排列。
     *
     * @param pageable   分页条件，页号和分页大小
     * @param conditions 查询动态任务的条件信息，可能会需要进行分页
     * @return 无论是否满足分页条件、是否满足查询条件，均能返回一个page对象；对象标准依赖{@link Pageable}和{@link Page}
     */
    @ApiOperation(value = "查询当前已设定所有动态任务，无论其状态如何；并且返回信息按照创建时间倒序排列。", notes = "")
    @RequestMapping(value = "/findByConditions", method = RequestMethod.GET)
    public ResponseModel findByConditions(@PageableDefault(50)
                                          @ApiParam(name = "pageable", value = "分页参数，当指定page时为查询当前页码（页码从0开始）；当指定size时，为指定每页大小，默认为50")
                                                  Pageable pageable,
                                          DynamicTaskSchedulerDto conditions) {
        // With no paging parameters, @PageableDefault gives page 0 of size 50. For example,
        // page=2&size=20 asks for the third page of 20 rows.
        try {
            Page<DynamicTaskSchedulerVo> results = dynamicTaskSchedulerVoService.findByConditions(pageable, conditions);
            return buildHttpResultW(results);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * 按照指定的任务业务编号，查询动态任务详细情况
     */
    @ApiOperation(value = "按照指定的任务业务编号，查询动态任务详细情况。只包括动态任务的基本信息和可能的创建者、修改者信息")
    @RequestMapping(value = "/findByTaskCode", method = RequestMethod.GET)
    public ResponseModel findByTaskCode(@RequestParam(name = "taskCode", required = false)
                                        @ApiParam(name = "taskCode", value = "任务唯一编号（只能由英文、数字、下杠构成）", required = false) String taskCode) {
        // taskCode is optional, so a null code can reach the service here.
        try {
            // The tenant code serves as the app code, so the same task code can resolve to
            // different tasks under different tenants.
            String tenantCode = TenantUtils.getTenantCode();
            // This is the name DynamicTaskProperties reads from spring.application.name; if that
            // property is unset, the lookup uses an empty string.
            String applicationName = dynamicTaskProperties.getApplicationName();
            DynamicTaskSchedulerVo result = this.dynamicTaskSchedulerVoService.findByTaskCodeAndApplicationNameAndAppCode(taskCode,applicationName,tenantCode);
            return buildHttpResult(result);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * 停止指定的任务<br>
     * 只有处于“运行中”的任务能够被停止
     *
     * @param taskCodes 指定的动态任务编号信息
     */
    @ApiOperation(value = "停止指定的任务，只有处于“运行中”的任务能够被停止", notes = "由于当前的“轻质请求”可能不来自于master节点，所以这里只是更改任务状态，以便master节点下一次任务状态扫描时停止该节点")
    @RequestMapping(value = "/interrupt", method = RequestMethod.POST)
    public ResponseModel interrupt(@RequestParam("taskCode")
                                   @ApiParam(name = "taskCode", value = "指定的动态任务编号信息") String[] taskCodes) {
        // Spring splits a comma-separated value into the array, so taskCode=a,b and repeated
        // taskCode parameters both yield two codes.
        try {
            // Nothing is returned, so the response cannot show which codes matched a task.
            dynamicTaskSchedulerVoService.stop(taskCodes);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * 让指定的任务立即运行一次，无论这个任务目前处于什么状态、处于什么样的运行场景
     *
     * @param taskCodes 任务明细编号信息
     */
    @ApiOperation("让指定的任务立即运行一次，无论这个任务目前处于什么状态、处于什么样的运行场景")
    @RequestMapping(value = "/startRightNowOnce", method = RequestMethod.POST)
    public ResponseModel startRightNowOnce(@RequestParam("taskCode")
                                           @ApiParam(name = "taskCode", value = "指定的动态任务编号信息") String[] taskCodes) {
        // Each listed code is passed on as given; duplicates and unknown codes are not filtered
        // here.
        try {
            dynamicTaskSchedulerVoService.startRightNowOnce(taskCodes);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * 启动指定的任务<br>
     *
     * @param taskCodes 动态任务编号信息
     */
    @ApiOperation(value = "启动指定的任务", notes = "由于当前的“启动请求”可能不来自于master节点，所以这里只是更改任务状态，以便master节点下一次任务状态扫描时启动该节点,无效任务也可以使用该方法，一旦使用无效任务就会变成有效任务")
    @RequestMapping(value = "/start", method = RequestMethod.POST)
    public ResponseModel start(@RequestParam("taskCode")
                               @ApiParam(name = "taskCode", value = "指定的动态任务编号信息") String[] taskCodes) {
        try {
            dynamicTaskSchedulerVoService.start(taskCodes);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }

    /**
     * 按照指定的任务业务编号，删除该条任务（只有已停止的groovy类型的任务才能删除）
     */
    @ApiOperation(value = "按照指定的任务业务编号，删除该条任务，只有已停止的groovy类型的任务才能删除")
    @DeleteMapping("/deleteByTaskcode")
    public ResponseModel deleteTaskBytaskcode(@RequestParam(name = "taskcode")
                                              @ApiParam(name = "taskcode", required = true, value = "指定定时任务的taskcode") String[] taskcodes) {
        // The request parameter here is the lowercase taskcode, unlike taskCode on the other bulk
        // endpoints. Parameter names are case-sensitive, so clients must match the case.
        try {
            // This method itself checks neither status nor invoke type before delegating.
            dynamicTaskSchedulerVoService.deleteByTaskcodes(taskcodes);
            return buildHttpResult();
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpResultForException(e);
        }
    }
}
