/*
 * Hands a log notification to a LoggerHandler taken from the application context. The current
 * user's account is attached to the handler, which then runs on the logger thread pool; a null
 * notification is ignored.
 */
package com.torvevio.platform.core.service.log.internal;

import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.core.service.log.LoggerHandler;
import com.torvevio.platform.core.service.log.LoggerNotifyService;
import com.torvevio.platform.core.service.log.pojo.LoggerNotifyPojo;
import com.torvevio.platform.rbac.server.util.SecurityUtils;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

@Service
public class LoggerNotifyServiceImpl implements LoggerNotifyService {
	
	@Autowired
	@Qualifier("loggerTaskExecutor")
	private ThreadPoolExecutor loggerTaskExecutor;
	
	@Override
	public void notify(LoggerNotifyPojo notify) {
		if (notify == null) {
			return;
		}
		ApplicationContext applicationContext = ApplicationContextUtils.getApplicationContext();
		// The handler is fetched from the context on every call, not injected once.
		LoggerHandler loggerHandler = applicationContext.getBean(LoggerHandler.class);
		loggerHandler.setLoggerNotifyPojo(notify);
		// The account is read here on the calling thread, before the handler moves to a pool
		// thread.
		loggerHandler.setOpAccount(SecurityUtils.getUserAccount());
		// execute returns at once; the handler runs later on the pool.
		loggerTaskExecutor.execute(loggerHandler);
	}

}
