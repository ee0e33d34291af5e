/*
 * Configures and starts the single tenancy consumer. Consumer, producer, executor and observers
 * can be set fluently; build then fills in defaults, attaches the observers and submits the
 * consumer to the executor once per process. getNewInstance always returns the same builder, so
 * every caller shares these settings.
 */
package com.torvevio.platform.tcc.common.tenancy;

import java.util.Observer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;

/**
 * 分布式事务租约管理器构建器
 */
public class TenancyContextHolderBuilder {

	/**
	 * 租约管理全局器
	 */
	private static final TenancyContextHolderBuilder tenancyContextHolderBuilder = new TenancyContextHolderBuilder();

	/**
	 * The field is volatile so the check in build, outside the synchronized block, sees a flag set
	 * by another thread.
	 */
	private volatile boolean isBuilder = false;

	/**
	 * 系统提供的租期消费者
	 */
	private TenancyConsumer consumer;

	/**
	 * 系统提供的租期协议的生产者
	 */
	private TenancyProducer producer;

	/**
	 * 消费者执行使用的线程池
	 */
	private ExecutorService consumerExecutorService;

	/**
	 * 消费的观察者集合
	 */
	private Observer[] observers;

	private TenancyContextHolderBuilder() {

	}

	/**
	 * 获取一个租约协议构建器
	 */
	public static TenancyContextHolderBuilder getNewInstance() {
		// Returns the one shared builder, so settings from earlier callers remain in place.
		return tenancyContextHolderBuilder;
	}

	/**
	 * 配置TenancyContextHolder使用的消费者
	 */
	public TenancyContextHolderBuilder setConsumer(TenancyConsumer consumer) {
		Validate.notNull(consumer, "不能设定消费者为空，请检查!!");
		this.consumer = consumer;
		return this;
	}

	/**
	 * 配置TenancyContextHolder使用的生产者
	 */
	public TenancyContextHolderBuilder setProducer(TenancyProducer producer) {
		Validate.notNull(producer, "不能设定生产者为空，请检查!!");
		this.producer = producer;
		return this;
	}

	/**
	 * 配置消费者线程池
	 */
	public TenancyContextHolderBuilder setConsumerExecutor(ExecutorService consumerExecutorService) {
		Validate.notNull(consumerExecutorService, "不能设定消费者线程池为空，请检查!!");
		this.consumerExecutorService = consumerExecutorService;
		return this;
	}

	/**
	 * 配置观察者信息，一旦配置本方法，会自动纳入消费者中，不需要额外添加
	 */
	public TenancyContextHolderBuilder setConsumerObservers(Observer... observers) {
		// A null or empty varargs array is rejected.
		Validate.isTrue(observers != null && observers.length > 0, "请至少设定一个事件观察者!!");
		this.observers = observers;
		return this;
	}

	/**
	 * 构建分布式事务租约协议管理器，配置项设定完毕，调用此方法
	 */
	public TenancyContextHolder build() {
		// A second call fails here with IllegalArgumentException. The inner check covers two
		// threads that both passed this line: the later one returns the holder without starting
		// another consumer.
		Validate.isTrue(!isBuilder, "一个进程中只能有一个租约协议工作器，不允许多次执行build方法");
		TenancyContextHolder holder = TenancyContextHolder.getTenancyContextHolder();
		synchronized (TenancyContextHolderBuilder.class) {
			if (isBuilder) {
				return holder;
			}

			initTenancyContextHolder();
			// The flag is set only after initialisation finishes, so if initialisation throws,
			// build can be called again.
			isBuilder = true;
		}

		return holder;
	}

	private void initTenancyContextHolder() {
		TenancyConsumer currentConsumer = consumer;
		if (currentConsumer == null) {
			currentConsumer = new TenancyConsumer();
			consumer = currentConsumer;
		}

		TenancyProducer currentProducer = producer;
		if (currentProducer == null) {
			currentProducer = new SimpleTenancyProducer();
			producer = currentProducer;
		}

		if (observers != null && observers.length > 0) {
			for (Observer observer : observers) {
				// consumer was filled in above, so it is non-null here even when no consumer was
				// configured.
				consumer.addObserver(observer);
			}
		}

		ExecutorService currentConsumerExecutorService = consumerExecutorService;
		if (currentConsumerExecutorService == null) {
			// The default pool has one thread and a queue of capacity 1. The consumer's endless
			// loop occupies that thread for its whole life.
			currentConsumerExecutorService = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.SECONDS,
					new ArrayBlockingQueue<>(1), (r) -> {
						return new Thread(r, "tenancy_thread_consumer");
					});

			consumerExecutorService = currentConsumerExecutorService;
		}

		// The consumer starts asynchronously, so build returns without waiting for it.
		currentConsumerExecutorService.execute(consumer);
	}
}
