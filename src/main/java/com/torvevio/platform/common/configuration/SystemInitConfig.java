/*
 * Runs once at startup as a CommandLineRunner, ordering every injected InitProcessService by
 * sort() and running them in turn while a Redis mutex on "_starting" is held. Each service's
 * doProcess() decides whether its init() runs. Its stopOnException() decides whether a failure is
 * skipped or aborts startup.
 */
package com.torvevio.platform.common.configuration;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.common.service.redis.RedisMutexService;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 系统初始化配置
 * <p>
 * 此处对各个业务组件注册的需要在系统启动时进行加载的InitProcessService进行排序以及执行
 */
@Component("SystemInitConfig")
public class SystemInitConfig implements CommandLineRunner {

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemInitConfig.class);

	@Autowired(required = false)
	private List<InitProcessService> initProcessServices;

	@Autowired
	private RedisMutexService redisMutexService;

	@Override
	public void run(String... args) throws Exception {
		if (initProcessServices == null || initProcessServices.isEmpty()) {
			return;
		}
		// Integer.compare avoids subtraction overflow, and equal sort values keep injection order
		// because the sort is stable.
		List<InitProcessService> queue = initProcessServices.stream()
				.sorted((t, s) -> Integer.compare(t.sort(), s.sort()))
				.collect(Collectors.toList());
		try {
			// The lock is released in finally even on failure. A RuntimeException is rethrown as
			// IllegalArgumentException with the same message and cause, which stops startup.
			this.redisMutexService.lock("_starting");
			this.init(queue);
			LOGGER.info("....system init process done!");
		} catch (RuntimeException e) {
			LOGGER.info("....system init process error!");
			throw new IllegalArgumentException(e.getMessage(), e);
		} finally {
			this.redisMutexService.unlock("_starting");
		}
	}

	private void init(List<InitProcessService> queue) {
		for (InitProcessService initProcessService : queue) {
			try {
				boolean doProcess = initProcessService.doProcess();
				if (doProcess) {
					initProcessService.init();
				}
			} catch (RuntimeException e) {
				// Failures from doProcess or init land here. If stopOnException is false, the
				// failure is logged and the next service runs; otherwise the rest are skipped.
				boolean stopOnException = initProcessService.stopOnException();
				if (!stopOnException) {
					LOGGER.warn(e.getMessage(), e);
					continue;
				}
				LOGGER.error(e.getMessage(), e);
				throw e;
			}
		}
	}
}
