/*
 * Runnable logging task; callers give it the operator account and the notification payload before
 * it runs.
 */
package com.torvevio.platform.core.service.log;

import com.torvevio.platform.core.service.log.pojo.LoggerNotifyPojo;

public interface LoggerHandler extends Runnable {
	void setOpAccount(String opAccount);

	void setLoggerNotifyPojo(LoggerNotifyPojo loggerNotifyPojo);
}
