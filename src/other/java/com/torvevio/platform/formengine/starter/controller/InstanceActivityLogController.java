/*
 * Exposes read and restore endpoints under /v1/formengine/activityLogs for the change logs
 * recorded against form-instance activities. Every handler passes its path or query id straight to
 * InstanceActivityLogService and wraps the return value, or the caught exception, in a
 * ResponseModel. Unlike the activity controller, nothing here is cached or locked. One restore
 * endpoint applies a single log, and the other walks back from the newest log to the last log of a
 * target activity. The two validate endpoints return no data and report failure only when the
 * service throws a RuntimeException.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.InstanceActivityLogEntity;
import com.torvevio.platform.formengine.starter.controller.model.ResponseCode;
import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.formengine.starter.service.InstanceActivityLogService;

import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表单实例活动工作日志Controller
 *
 */

@RestController
@RequestMapping("/v1/formengine/activityLogs")
public class InstanceActivityLogController extends BaseController {
    /**
     * 日志
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(InstanceActivityLogController.class);
    /**
     * 表单实例活动工作日志Service
     */
    @Autowired
    private InstanceActivityLogService instanceActivityLogService;

    /**
     * 按照活动编号，查询指定的活动信息详情——包括关联信息
     *
     * @param instanceActivityId 表单实例活动编号
     * @return 指定活动下的变化日志，以及关联的创建人信息
     */
    @GetMapping(value = {"/findDetailsByInstanceActivity"})
    @ApiOperation(value = "按照活动编号，查询指定的活动信息详情——包括关联信息，并按照时间顺序进行返回")
    public ResponseModel findDetailsByInstanceActivity(@RequestParam("instanceActivityId") String instanceActivityId) {
        // The id comes from a required query parameter, so Spring rejects a request without
        // instanceActivityId before this method runs.
        try {
            Set<InstanceActivityLogEntity> logs = instanceActivityLogService.findDetailsByInstanceActivity(instanceActivityId);
            return buildHttpReslutW(logs, new String[]{"instanceActivity", "creator"});
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 按照活动编号，查询指定的活动信息详情——包括关联信息
     *
     * @param instanceActivityLogId 指定的活动变化日志编号
     * @return 指定的活动变化日志，以及关联的创建人信息
     */
    @GetMapping(value = {"/findDetailsById"})
    @ApiOperation(value = "按照活动编号，查询指定的活动信息详情——包括关联信息")
    public ResponseModel findDetailsById(@RequestParam("instanceActivityLogId") String instanceActivityLogId) {
        try {
            // Returns one log entity with its instanceActivity and creator relations; as with the
            // other query-parameter handlers, a missing instanceActivityLogId is rejected before
            // the method runs.
            InstanceActivityLogEntity log = instanceActivityLogService.findDetailsById(instanceActivityLogId);
            return buildHttpReslutW(log, "instanceActivity", "creator");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 查询指定活动变化日志中的详细内容。
     * <p/>
     * 返回的是日志结构体反序列化后的json对象
     *
     * @param instanceActivityLogId 指定的活动变化日志编号
     * @return 查询的结果
     */
    @GetMapping(value = {"/findContentById"})
    @ApiOperation(value = "查询指定活动变化日志的详细内容", notes = "注意，这里查询的是变化详细内容的json信息。")
    public ResponseModel findContentById(@RequestParam("instanceActivityLogId") String instanceActivityLogId) {
        try {
            // Unlike findDetailsById, which returns the log entity, this returns the log's
            // recorded content as a JSON object taken from the service.
            JSONObject jsonObject = instanceActivityLogService.findContentById(instanceActivityLogId);
            return buildHttpReslutW(jsonObject);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 按照指定的实例编号，查询这个实例编号下最后一次发生的数据变化日志
     * <p/>
     * 返回的数据中有一个字符串，说明当前最后一次操作日志的编号
     *
     * @param instanceId 指定的实例编号
     * @return 返回的数据结构
     */
    @RequestMapping(value = "/findTop/{instanceId}", method = RequestMethod.GET)
    @ApiOperation(value = "按照指定的实例编号，查询这个实例编号下最后一次发生的数据变化日志", notes = "返回的数据中有一个字符串，说明当前最后一次操作日志的编号")
    public ResponseModel findTopByInstanceId(@PathVariable("instanceId") String instanceId) {
        try {
            // The response is built by hand instead of through buildHttpReslutW, so data is the
            // bare log id string, with success true, response code _0 and the current epoch
            // milliseconds as the first constructor argument.
            String logid = instanceActivityLogService.findTopByInstanceId(instanceId);
            ResponseModel result = new ResponseModel(new Date().getTime(), null, ResponseCode._0, null);
            result.setResponseCode(ResponseCode._0);
            result.setSuccess(true);
            result.setData(logid);
            return result;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }


    /**
     * 按照制定的数据变更日志对表单数据进行恢复。注意：这个日志必须是当前表单实例最后一次变动的日志
     * <p/>
     * 当前方法只能恢复当前日志项，并不提供数据日志依据时间线的批量恢复
     *
     * @param instanceActivityLogId 需要进行恢复的日志编号
     * @return 当前日志中记录的所有表单数据
     */
    @RequestMapping(value = "/{instanceActivityLogId}", method = RequestMethod.POST)
    @ApiOperation(value = "按照指定的数据变更日志对表单数据进行恢复。注意：这个日志必须是当前表单实例最后一次变动的日志", notes = "当前方法只能恢复当前日志项，并不提供数据日志依据时间线的批量恢复")
    public ResponseModel recovery(@PathVariable("instanceActivityLogId") String instanceActivityLogId) {
        try {
            // Only this one log is applied per call, and the log must be the instance's latest;
            // stepping back several changes means calling this once per log, newest first, or
            // using recoveryByInstanceActivityId.
            JSONObject jsonObject = instanceActivityLogService.recoveryByInstanceActivityLogId(instanceActivityLogId);
            return buildHttpReslutW(jsonObject);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }

    /**
     * 基于指定的实例活动编号，将对应的表单实例从最近的一次变化日志开始进行数据恢复， 直到数据恢复到这个指定的实例活动编号对应的最后一次数据变化日志为止。
     *
     * @param targetInstanceActivityId 指定需要恢复数据的实例活动编号
     * @return 返回指定实例活动编号的目标版本的表单数据
     */
    @RequestMapping(value = "/recoveryByInstanceActivityId/{targetInstanceActivityId}", method = RequestMethod.POST)
    @ApiOperation(value = "基于指定的实例活动编号，将对应的表单实例从最近的一次变化日志开始进行数据恢复， 直到数据恢复到这个指定的实例活动编号对应的最后一次数据变化日志为止。")
    public ResponseModel recoveryByInstanceActivityId(@PathVariable("targetInstanceActivityId") String targetInstanceActivityId) {
        try {
            // Unlike the single-log endpoint, this walks back through every newer log until it
            // reaches the target activity's last log, and returns the form data as of that point.
            JSONObject jsonObject = instanceActivityLogService.recoveryByInstanceActivityId(targetInstanceActivityId);
            return buildHttpReslutW(jsonObject);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        }
    }


    /**
     * 按照制定的数据变更日志对表单数据进行恢复验证。注意：这个日志必须是当前表单实例最后一次变动的日志
     *
     * @param instanceActivityLogId 需要进行恢复的日志编号
     * @return 验证结果，运行时异常时返回异常信息
     */
    @RequestMapping(value = "/validateRecoveryByInstanceActivityLogId/{instanceActivityLogId}", method = RequestMethod.POST)
    @ApiOperation(value = "按照指定的数据变更日志对表单数据进行恢复验证。", notes = "注意，该方法肯定会抛出异常，如果抛出的异常时运行时异常（RuntimeException异常或者子级异常）那么说明整个恢复过程确实出现了问题")
    public ResponseModel validateRecoveryByInstanceActivityLogId(@PathVariable("instanceActivityLogId") String instanceActivityLogId) throws Exception {
        // Outcome mapping: no exception, or a checked exception, both yield an empty success
        // response; only a RuntimeException from the service yields an error response. The
        // RuntimeException catch must come first, because every RuntimeException is also an
        // Exception and Java rejects the reverse order.
        try {
            instanceActivityLogService.validateRecoveryByInstanceActivityLogId(instanceActivityLogId);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        } catch (Exception e) {
            //如果不是运行时异常，那么说明恢复结果为正确的
            //但是这里还是要进行处理
            return buildHttpReslut();
        }
        // Reached when the service returns without throwing, which is also reported as a passed
        // validation.
        return buildHttpReslut();
    }

    /**
     * 基于指定的实例活动编号，将对应的表单实例从最近的一次变化日志开始进行数据恢复。
     *
     * @param targetInstanceActivityId 指定需要恢复数据的实例活动编号
     * @return 验证结果，运行时异常时返回异常信息
     */
    @RequestMapping(value = "/validateRecoveryByInstanceActivityId/{targetInstanceActivityId}", method = RequestMethod.POST)
    @ApiOperation(value = "基于指定的实例活动编号，将对应的表单实例从最近的一次变化日志开始进行数据恢复。", notes = "注意，该方法肯定会抛出异常，如果抛出的异常时运行时异常（RuntimeException异常或者子级异常）那么说明整个恢复过程确实出现了问题")
    public ResponseModel validateRecoveryByInstanceActivityId(@PathVariable("targetInstanceActivityId") String targetInstanceActivityId) throws Exception {
        try {
            // Uses the same mapping as validateRecoveryByInstanceActivityLogId, applied to the
            // multi-log walk back to the target activity. Only the RuntimeException case is
            // logged, so a checked exception leaves no log entry.
            instanceActivityLogService.validateRecoveryByInstanceActivityId(targetInstanceActivityId);
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            return buildHttpReslutForException(e);
        } catch (Exception e) {
            //如果不是运行时异常，那么说明恢复结果为正确的
            //但是这里还是要进行处理
            return buildHttpReslut();
        }
        return buildHttpReslut();
    }

}
