/*
 * Spring configuration that publishes the engine's delay queue and three thread pools, sizing two
 * of them from MarsExecutorProperties. The timer pool has a fixed size and an unbounded queue. The
 * executor pool grows from its init size to its max size behind a queue of 1000. The reference
 * pool runs one task at a time. Each pool names its threads through its own factory, which keeps a
 * running counter.
 */
package com.torvevio.platform.mars.policy.process.configuration;

import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeDelayNode;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MarsExecutorConfig {

	@Autowired
	private MarsExecutorProperties marsExecutorProperties;

	/**
	 * The one delay queue shared by the engine: start nodes and waiting nodes are put here, and the
	 * timer consumers take them once their delay has expired.
	 */
	@Bean("_delayTimerQueue")
	public DelayQueue<RuntimeDelayNode> getDelayTimerQueue() {
		return new DelayQueue<>();
	}

	@Bean("mars_timer_thread_pool")
	public ThreadPoolExecutor getMarsTimerThreadPool() {
		// Core and max sizes are equal, so the zero keep-alive does not affect the core threads,
		// and tasks beyond the pool size wait in the unbounded queue.
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(marsExecutorProperties.getTimerAcceptorSize(),
				marsExecutorProperties.getTimerAcceptorSize(), 0l, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
		// Threads are started only when tasks arrive, so setting the factory here, before any
		// submission, gives every worker its name.
		threadPoolExecutor.setThreadFactory(new MarsTimerThreadFactory());
		return threadPoolExecutor;
	}

	@Bean("mars_extcutor_thread_pool")
	public ThreadPoolExecutor getMarsExtcutorThreadPool() {
		// Threads above the init size are added only once the 1000-slot queue is full, and they
		// end after 30 idle seconds. When both the queue and the pool are full, the default abort
		// policy throws RejectedExecutionException.
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(marsExecutorProperties.getExtcutorInitSize(),
				marsExecutorProperties.getExtcutorMaxSize(), 30l, TimeUnit.SECONDS, new LinkedBlockingDeque<>(1000));
		threadPoolExecutor.setThreadFactory(new MarsExtcutorThreadFactory());
		return threadPoolExecutor;
	}

	@Bean("mars_reference_thread_pool")
	public ThreadPoolExecutor getMarsReferenceThreadPool() {
		// A single worker runs the tasks one by one, in the order they were submitted.
		ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0l, TimeUnit.SECONDS,
				new LinkedBlockingDeque<>());
		threadPoolExecutor.setThreadFactory(new MarsReferenceThreadFactory());
		return threadPoolExecutor;
	}

	public static class MarsReferenceThreadFactory implements ThreadFactory {

		/**
		 * The counter is static, so numbering starts at 1 and continues across every instance of
		 * this factory.
		 */
		private static AtomicInteger count = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "mars_reference_thread_" + count.getAndIncrement());
		}

	}

	public static class MarsTimerThreadFactory implements ThreadFactory {

		private static AtomicInteger count = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "mars_timer_thread_" + count.getAndIncrement());
		}

	}

	public static class MarsExtcutorThreadFactory implements ThreadFactory {

		private static AtomicInteger count = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "mars_extcutor_thread_" + count.getAndIncrement());
		}

	}

}
