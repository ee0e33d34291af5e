/*
 * Spring configuration that sets up JPA entity and repository scanning for the local task packages
 * and registers three thread pools for dynamic tasks: a single-thread executor and two 50-thread
 * schedulers. Each pool gets its own thread factory that counts threads for their names, marks
 * them non-daemon and gives them the application context's class loader. The injected
 * ApplicationContext is read only inside newThread, so it is used when a pool first creates a
 * thread, not when the bean is built.
 */
package com.torvevio.platform.task.local.configuration;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

/**
 * Entity and repository scanning is limited to the local subpackages, while component scanning
 * covers all of com.torvevio.platform.task.
 */
@Configuration
@EntityScan(basePackages= { "com.torvevio.platform.task.local.entity" })
@EnableJpaRepositories(basePackages= {"com.torvevio.platform.task.local.repository"})
@ComponentScan(basePackages= {"com.torvevio.platform.task"})
@Component("_schedulerConfig")
public class SchedulerAutoConfiguration {
	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * 实现本地任务管理分配线程池
	 */
	@Bean("platform_dTaskMasterKeeperThreadExecutor")
	public ThreadPoolExecutor getDynamicTaskMasterKeeperThreadExecutor() {
		// One core and one maximum thread with an unbounded queue: submitted tasks run one at a
		// time in submission order and are queued rather than rejected. The 10-second keep-alive
		// only affects threads above the core size, so the single thread is not retired.
		ThreadPoolExecutor dynamicTaskMasterKeeperThreadExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
				private AtomicInteger count = new AtomicInteger(0);

				@Override
				public Thread newThread(Runnable r) {
					// The counter starts at 0 and is incremented before use, so the first thread
					// is named ..._MasterKeeperThread_1.
					Thread thread = new Thread(r, "platform_" + "DynamicTask_MasterKeeperThread_" + count.incrementAndGet());
					
					// Giving each thread the application's class loader lets code run on it
					// resolve classes and resources the same way the application does.
					ClassLoader classLoader = applicationContext.getClassLoader();
					thread.setContextClassLoader(classLoader);
					// Non-daemon threads keep the JVM alive while they run.
					thread.setDaemon(false);
					return thread;
				}
			});
		return dynamicTaskMasterKeeperThreadExecutor;
	}

	/**
	 * 动态任务加载线程器
	 */
	@Bean("platform_dynamicTaskLoadingThreadScheduler")
	public ThreadPoolTaskScheduler getInitProcessThreadPoolExecutor() {
		ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
		scheduler.setBeanName("platform_dynamicTaskMSThreadScheduler");
		scheduler.setDaemon(false);
		// Up to 50 scheduled tasks can run at the same time on this scheduler.
		scheduler.setPoolSize(50);
		scheduler.setThreadFactory(new ThreadFactory() {
			// Starting at 1 with getAndIncrement also numbers the first thread 1, e.g.
			// platform_DynamicTask_LoadingThread_1.
			private AtomicInteger count = new AtomicInteger(1);

			@Override
			public Thread newThread(Runnable r) {
				Thread currentThread = new Thread(r);
				ClassLoader classLoader = applicationContext.getClassLoader();
				currentThread.setDaemon(false);
				currentThread.setName("platform_" + "DynamicTask_LoadingThread_" + count.getAndIncrement());
				currentThread.setContextClassLoader(classLoader);
				return currentThread;
			}
		});
		scheduler.setThreadNamePrefix("platform_dynamicTaskMSThreadScheduler" + "_");
		return scheduler;
	}

	/**
	 * 动态任务执行线程器
	 */
	@Bean("platform_dynamicTaskScheduler")
	public ThreadPoolTaskScheduler getThreadPoolTaskScheduler() {
		ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
		scheduler.setBeanName("platform_dynamicTaskScheduler");
		scheduler.setDaemon(false);
		scheduler.setPoolSize(50);
		scheduler.setThreadFactory(new ThreadFactory() {
			private AtomicInteger count = new AtomicInteger(1);

			@Override
			public Thread newThread(Runnable r) {
				Thread currentThread = new Thread(r);
				ClassLoader classLoader = applicationContext.getClassLoader();
				currentThread.setDaemon(false);
				// Names follow platform_DynamicTask_1, platform_DynamicTask_2, in creation order.
				currentThread.setName("platform_" + "DynamicTask_" + count.getAndIncrement());
				currentThread.setContextClassLoader(classLoader);
				return currentThread;
			}
		});

		scheduler.setThreadNamePrefix("platform_");
		return scheduler;
	}
}
