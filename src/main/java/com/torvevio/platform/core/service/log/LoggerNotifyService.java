/*
 * Receives a logging notification payload; each implementation decides what to do with it.
 */
package com.torvevio.platform.core.service.log;

import com.torvevio.platform.core.service.log.pojo.LoggerNotifyPojo;

public interface LoggerNotifyService {
	void notify(LoggerNotifyPojo notityPojo);
}
