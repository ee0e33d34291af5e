/*
 * Serves the REST endpoints under /v1/kuiper/activityLogs for form-instance activity logs; each
 * handler passes its id to the injected InstanceActivityLogService and wraps the result in a
 * ResponseModel through the BaseController helpers. The query handlers return log entities, one
 * log's change content as JSON, or the id of an instance's latest log. The recovery handlers roll
 * an instance back by one log, or through its logs down to a target activity. The validation
 * handlers run the service's check and turn the exception it throws into either a plain result or
 * an error result.
 */
package com.torvevio.platform.kuiper.starter.controller;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.BaseController;
import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.kuiper.entity.InstanceActivityLogEntity;
import com.torvevio.platform.kuiper.starter.service.InstanceActivityLogService;

import io.swagger.annotations.ApiOperation;

import java.util.Date;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表单实例活动日志
 *
 */
@RestController
@RequestMapping(value = "/v1/kuiper/activityLogs")
public class InstanceActivityLogController extends BaseController {

    /**
     * 系统日志
     */
	private static final Logger LOGGER = LoggerFactory.getLogger(InstanceActivityLogController.class);

    /**
     * 表单实例活动日志服务
     */
	@Autowired
	private InstanceActivityLogService instanceActivityLogService;

    /**
     * 表单实例活动日志查询
     *
     * @param instanceActivityId 活动编号
     * @return
     */
	@GetMapping(value = "/findDetailsByInstanceActivity")
	@ApiOperation(value = "按照活动编号，查询指定的活动信息详情——包括关联信息，并按照时间顺序进行返回")
	public ResponseModel findDetailsByInstanceActivity(@RequestParam(value = "instanceActivityId") String instanceActivityId) {
		// The service returns a Set of entities, and the names instanceActivity and creator go to
		// buildHttpResultW with it, the same pair used in findDetailsById.
		try {
			Set<InstanceActivityLogEntity> logs = this.instanceActivityLogService.findDetailsByInstanceActivity(instanceActivityId);
			return super.buildHttpResultW(logs, "instanceActivity", "creator");
		} catch (Exception e) {
			// Every exception, checked or not, is logged with its stack trace and turned into an
			// error ResponseModel, so the client gets a response body instead of an exception.
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

    /**
     * 表单实例操作日志查询
     *
     * @param instanceActivityLogId 活动日志Id
     * @return
     */
	@GetMapping("/findDetailsById")
	@ApiOperation(value = "按照活动编号，查询指定的活动信息详情——包括关联信息")
	public ResponseModel findDetailsById(@RequestParam(name = "instanceActivityLogId") String instanceActivityLogId) {
		try {
			InstanceActivityLogEntity log = this.instanceActivityLogService.findDetailsById(instanceActivityLogId);
			// Uses the same extra names as the Set query, so a single log and a list of logs are
			// passed to buildHttpResultW the same way.
			return super.buildHttpResultW(log, "instanceActivity", "creator");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 查询指定活动变化日志的详细内容
	 *
	 * @param instanceActivityLogId 活动日志编号
	 * @return
	 */
	@GetMapping(value = "/findContentById")
	@ApiOperation(value = "查询指定活动变化日志的详细内容", notes = "注意，这里查询的是变化详细内容的json信息。")
	public ResponseModel findContentById(@RequestParam(name = "instanceActivityLogId") String instanceActivityLogId) {
		try {
			// The change content comes back from the service as a JSONObject and is wrapped
			// without any extra property names.
			JSONObject jsonObject = this.instanceActivityLogService.findContentById(instanceActivityLogId);
			return super.buildHttpResultW(jsonObject);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

    /**
     * 根据表单实例编号查询最后的活动日志
     * @param  instanceId
     * @return
     */
	@GetMapping("/findTop/{instanceId}")
	@ApiOperation(value = "按照指定的实例编号，查询这个实例编号下最后一次发生的数据变化日志"
			, notes = "返回的数据中有一个字符串，说明当前最后一次操作日志的编号")
	public ResponseModel findTopByInstanceId(@PathVariable(value = "instanceId") String instanceId) {
		try {
			// The result is only the id string of the latest log, not an entity, and the response
			// is built by hand: current time as timestamp, code E0, success true, and the id as
			// data. If the service returns null, data is null but success is still true.
			String logid = this.instanceActivityLogService.findTopByInstanceId(instanceId);
			ResponseModel result = new ResponseModel(new Date().getTime(), null, ResponseCode.E0, null);
			result.setResponseCode(ResponseCode.E0);
			result.setSuccess(true);
			result.setData(logid);
			return result;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 根据数据恢复到指定的数据变化日志中。
	 *
	 * @param instanceActivityLogId 活动日志编号
	 * @return
	 */
	@PostMapping(value = "/recovery/{instanceActivityLogId}")
	@ApiOperation(value = "按照指定的数据变更日志对表单数据进行恢复。" +
			"注意：这个日志必须是当前表单实例最后一次变动的日志"
			, notes = "当前方法只能恢复当前日志项，并不提供数据日志依据时间线的批量恢复")
	public ResponseModel recovery(@PathVariable(value = "instanceActivityLogId") String instanceActivityLogId) {
		try {
			// Reverts only the one given log; the API notes require it to be the instance's latest
			// change, and the service's resulting JSON is returned.
			JSONObject jsonObject = this.instanceActivityLogService.recoveryByInstanceActivityLogId(instanceActivityLogId);
			return super.buildHttpResultW(jsonObject);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 根据数据恢复，恢复到指定的表单实例中
	 *
	 * @param targetInstanceActivityId 表单实例活动编号
	 * @return
	 */
	@PostMapping(value = "/recoverys/{targetInstanceActivityId}")
	@ApiOperation(value = "基于指定的实例活动编号，将对应的表单实例从最近的一次变化日志开始进行数据恢复，直到数据恢复到这个指定的实例活动编号对应的最后一次数据变化日志为止。"
	)
	public ResponseModel recoveryByInstanceActivityId(@PathVariable(value = "targetInstanceActivityId") String targetInstanceActivityId) {
		try {
			// Walks back from the instance's most recent log until it reaches the last log of the
			// target activity, then returns the service's JSON.
			JSONObject jsonObject = this.instanceActivityLogService.recoveryByInstanceActivityId(targetInstanceActivityId);
			return super.buildHttpResultW(jsonObject);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return super.buildHttpResultForException(e);
		}
	}

	/**
	 * 验证能否按照指定的数据变化日志进行恢复。
	 *
	 * @param instanceActivityLogId 活动日志编号
	 * @return
	 */
	@PostMapping(value = "/validateRecoveryByInstanceActivityLogId/{instanceActivityLogId}")
	@ApiOperation(value = "按照指定的数据变更日志对表单数据进行恢复验证。"
			, notes = "注意，该方法肯定会抛出异常，如果抛出的异常时运行时异常（RuntimeException异常或者子级异常）那么说明整个恢复过程确实出现了问题")
	public ResponseModel validateRecoveryByInstanceActivityLogId(@PathVariable(value = "instanceActivityLogId") String instanceActivityLogId) throws Exception {
		// The service reports its outcome by throwing. An IllegalStateException counts as a pass
		// and returns a plain result, while any other RuntimeException is logged and returned as
		// an error. IllegalStateException extends RuntimeException, so its catch must come first;
		// with the two swapped, the later catch would be unreachable and the class would not
		// compile.
		try {
			this.instanceActivityLogService.validateRecoveryByInstanceActivityLogId(instanceActivityLogId);
		} catch (IllegalStateException ex) {
			return super.buildHttpResult();
		} catch(RuntimeException ex) {
			LOGGER.error(ex.getMessage(), ex);
			return super.buildHttpResultForException(ex);
		}

		// A normal return also gives a plain result. Checked exceptions are not caught here and
		// leave through the throws clause.
		return super.buildHttpResult();
	}

	/**
	 * 验证能否将指定的表单实例恢复到指定的实例活动
	 *
	 * @param targetInstanceActivityId 表单实例活动编号
	 * @return
	 */
	@PostMapping(value = "/validateRecoveryByInstanceActivityId/{targetInstanceActivityId}")
	@ApiOperation(value = "基于指定的实例活动编号，将对应的表单实例从最近的一次变化日志开始进行数据恢复。"
			, notes = "注意，该方法肯定会抛出异常，如果抛出的异常时运行时异常（RuntimeException异常或者子级异常）那么说明整个恢复过程确实出现了问题")
	public ResponseModel validateRecoveryByInstanceActivityId(@PathVariable(value = "targetInstanceActivityId") String targetInstanceActivityId) throws Exception {
		// The mapping differs from validateRecoveryByInstanceActivityLogId: every
		// RuntimeException, including IllegalStateException, is logged and returned as an error,
		// and any checked exception counts as a pass. For example, an IllegalStateException gives
		// an error here but a plain result in the per-log check.
		try {
			this.instanceActivityLogService.validateRecoveryByInstanceActivityId(targetInstanceActivityId);
		} catch (RuntimeException ex) {
			LOGGER.error(ex.getMessage(), ex);
			return super.buildHttpResultForException(ex);
		} catch (Exception ex) {
			return super.buildHttpResult();
		}

		// Reached when the service returns without throwing, which also gives the plain result.
		return super.buildHttpResult();
	}
}
