/*
 * Writes one execution-log record for a dynamic task as a step in an invoke handler chain, then
 * passes control on. The task comes from the first invocation variable and the start time from the
 * "_timerRecord" invoke parameter, while the end time is the moment the handle runs. Success is
 * the inverse of the context's exception flag, and error text is stored only on failure.
 */
package com.torvevio.platform.core.service.scheduler.handle;

import com.torvevio.platform.core.entity.DynamicTaskSchedulerEntity;
import com.torvevio.platform.core.entity.DynamicTaskSchedulerLogEntity;
import com.torvevio.platform.core.service.DynamicTaskSchedulerLogService;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 写入动态任务的日志
 * 
 *
 */
@Component("dynamicTaskInvokeLogHandle")
public class DynamicTaskInvokeLogHandle implements InvokeResponseHandle {

	@Autowired
	private DynamicTaskSchedulerLogService dynamicTaskSchedulerLogService;

	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTaskInvokeLogHandle.class);

	@Override
	public boolean handleException(InvokeProxyContext context) {
		return true;
	}

	@Override
	public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
		InvokeParams invokeParams = context.getParams();
		// The task must be the first invocation variable; another type fails with
		// ClassCastException and null fails validation.
		DynamicTaskSchedulerEntity currentTask = (DynamicTaskSchedulerEntity) invokeParams.getVariables()[0];
		Validate.notNull(currentTask, "在进行动态任务执行时，未发现指定的业务任务");

		// The start time must be present as a Date under "_timerRecord", otherwise validation
		// stops the handle.
		Date startTime = (Date) invokeParams.getInvokeParam("_timerRecord");
		Validate.notNull(startTime, "未发现调用的开始时间!!");

		Date endTime = new Date();
		LOGGER.info(String.format("正在写入动态任务%s的执行日志", currentTask.getId()));
		DynamicTaskSchedulerLogEntity log = new DynamicTaskSchedulerLogEntity();
		log.setDynamicTaskScheduler(currentTask);
		log.setEndTime(endTime);
		log.setStartTime(startTime);
		log.setSuccess(!context.isException());
		// Error text is kept only for failed calls. create rejects more than 512 characters, so
		// the text is cut to 512 characters to keep the chain continuing.
		if (context.isException()) {
			log.setErrorContents(StringUtils.left(context.getErrMsg(), 512));
		}
		// create validates the record and throws on failure, in which case the chain below is not
		// continued.
		this.dynamicTaskSchedulerLogService.create(log);

		chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
	}

}
