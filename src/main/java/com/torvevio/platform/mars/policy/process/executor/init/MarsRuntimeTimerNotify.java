/*
 * At startup, starts five timer workers on one named pool and one reference-clearing task on
 * another, and logs that the module is running; doProcess() always reports true.
 */
package com.torvevio.platform.mars.policy.process.executor.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.mars.policy.process.executor.ReferenceClearRunnable;
import com.torvevio.platform.mars.policy.process.executor.TimerNotifyRunnable;

import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("MarsRuntimeTimerNotify")
public class MarsRuntimeTimerNotify implements InitProcessService {
	@Autowired
	private ApplicationContext app;

	private static final Logger LOGGER = LoggerFactory.getLogger(MarsRuntimeTimerNotify.class);

	@Override
	public boolean doProcess() {
		return true;
	}

	@Override
	public void init() {
		ThreadPoolExecutor timeThreadPoolExecutor = this.app.getBean("mars_timer_thread_pool", ThreadPoolExecutor.class);
		// 启动5个计时通知任务，从延迟队列中取出到期节点
		for (int index = 0; index < 5; index++) {
			TimerNotifyRunnable timerNotifyRunnable = app.getBean("TimerNotifyRunnable", TimerNotifyRunnable.class);
			timeThreadPoolExecutor.submit(timerNotifyRunnable);
		}

		// The clearing task is taken from a separately named pool, not the timer pool.
		ThreadPoolExecutor referenceThreadPoolExecutor = this.app.getBean("mars_reference_thread_pool",ThreadPoolExecutor.class);
		// 提交引用清理任务
		ReferenceClearRunnable referenceNotifyRunnable = app.getBean("ReferenceClearRunnable", ReferenceClearRunnable.class);
		referenceThreadPoolExecutor.submit(referenceNotifyRunnable);
		
		
		LOGGER.info("mars started ......");

	}

}
