/*
 * Declares the Spring beans the TCC client join points need. These are prototype request and
 * response task objects, three bounded thread pools that an application can replace with beans of
 * the same name, and a prototype notify mapping consumer. It also declares four join points built
 * on the client services and one value mapping template per supported value type. The application
 * name is passed to the health join point as the client group.
 */
package com.torvevio.platform.tcc.client.starter.configuration;

import com.torvevio.platform.tcc.client.joinpoint.internal.ClientActivityHealthJoinPoint;
import com.torvevio.platform.tcc.client.joinpoint.internal.TransactionContextJoinPoint;
import com.torvevio.platform.tcc.client.joinpoint.internal.TransactionInstanceJoinPoint;
import com.torvevio.platform.tcc.client.joinpoint.internal.TransactionTaskJoinPoint;
import com.torvevio.platform.tcc.client.service.ClientActivityHealthService;
import com.torvevio.platform.tcc.client.service.TransactionContextService;
import com.torvevio.platform.tcc.client.service.TransactionInstanceService;
import com.torvevio.platform.tcc.client.service.TransactionTaskService;
import com.torvevio.platform.tcc.common.joinpoint.AbstractJoinPoinContentHolder;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerRequestTask;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponseTask;
import com.torvevio.platform.tcc.common.joinpoint.notify.AbstractNotify;
import com.torvevio.platform.tcc.common.joinpoint.notify.NotifyMappingConsumer;
import com.torvevio.platform.tcc.common.joinpoint.template.BigDecimalValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.BooleanValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.ByteValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.CharacterValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.DateValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.DoubleValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.FloatValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.IntegerValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.LongValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.ObjectJsonValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.ShortValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.StringValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.TemporalValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.network.NetChannelValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.network.NetworkRequestValueMappingTemplate;
import com.torvevio.platform.tcc.common.joinpoint.template.network.NetworkResponseValueMappingTemplate;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;
import com.torvevio.platform.tcc.common.service.UuidGenerationService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * JoinPoint 相关配置
 */
@Configuration
public class JoinPointConfig {

	/**
	 * Has no default value, so startup fails if spring.application.name cannot be resolved.
	 */
	@Value("${spring.application.name}")
	private String clientGroup;

	/**
	 * Prototype scope means each lookup returns a new task object, so tasks never share state
	 * through a singleton.
	 */
	@Bean("joinPointerRequestTask")
	@Scope("prototype")
	public JoinPointerRequestTask getJoinPointerRequestTask() {
		return new JoinPointerRequestTask();
	}

	/**
	 * Also prototype, for the same reason as the request task.
	 */
	@Bean("joinPointerResponseTask")
	@Scope("prototype")
	public JoinPointerResponseTask getJoinPointerResponseTask() {
		return new JoinPointerResponseTask();
	}

	/**
	 * ConditionalOnMissingBean lets an application define its own bean named
	 * joinPointerTaskExecutor to replace this pool.
	 */
	@Bean("joinPointerTaskExecutor")
	@ConditionalOnMissingBean(name = "joinPointerTaskExecutor")
	public ExecutorService getJoinPointerTaskExecutor() {
		// Each factory has its own counter and numbers threads from 0, for example
		// joinpoint-task-thread-0 and then joinpoint-task-thread-1.
		ThreadFactory requestTaskExecutorFactory = new ThreadFactory() {
			private AtomicInteger count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable target) {
				String threadName = "joinpoint-task-thread-" + count.getAndIncrement();
				return new Thread(target, threadName);
			}
		};
		// The pool keeps 20 core threads and creates extra threads, up to 50, only after the
		// 256-slot queue is full. With 50 busy threads and a full queue, further submissions are
		// rejected by the default abort policy. Extra threads that stay idle for 10 seconds end.
		return new ThreadPoolExecutor(20, 50, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(256), requestTaskExecutorFactory);
	}

	@Bean("responseConsumerExecutor")
	@ConditionalOnMissingBean(name = "responseConsumerExecutor")
	public ExecutorService getResponseConsumerExecutor() {
		ThreadFactory responseConsumerFactory = new ThreadFactory() {
			private AtomicInteger count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable target) {
				String threadName = "joinpoint-response-consumer-thread-" + count.getAndIncrement();
				return new Thread(target, threadName);
			}
		};
		// Five core and ten maximum threads; as above, threads beyond five are added only once the
		// 256-slot queue is full.
		return new ThreadPoolExecutor(5, 10, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(256), responseConsumerFactory);
	}

	@Bean("notifyMappingConsumerExecutor")
	@ConditionalOnMissingBean(name = "notifyMappingConsumerExecutor")
	public ExecutorService getNotifyMappingConsumerExecutor() {
		ThreadFactory notifyMappingConsumerFactory = new ThreadFactory() {
			private AtomicInteger count = new AtomicInteger();

			@Override
			public Thread newThread(Runnable target) {
				String threadName = "joinpoint-notifymapping-consumer-thread-" + count.getAndIncrement();
				return new Thread(target, threadName);
			}
		};
		// Core and maximum are both 5, so the pool never grows and the 10-second keep-alive does
		// not apply to its threads. Once 5 tasks are running and 256 are queued, new submissions
		// are rejected.
		return new ThreadPoolExecutor(5, 5, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(256), notifyMappingConsumerFactory);
	}

	/**
	 * Each lookup builds a new consumer from the queue, content holder and uuid service that
	 * Spring injects.
	 */
	@Bean("notifyMappingConsumer")
	@Scope("prototype")
	public NotifyMappingConsumer getNotifyMappingConsumer(PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> queue, AbstractJoinPoinContentHolder joinPoinContentHolder,
			UuidGenerationService idGenerationService) {
		return new NotifyMappingConsumer(queue, joinPoinContentHolder, idGenerationService);
	}

	@Bean
	public ClientActivityHealthJoinPoint getClientActivityHealthJoinPoint(ClientActivityHealthService clientActivityHealthService) {
		// clientGroup comes from spring.application.name, so every instance of one application
		// reports under the same group.
		return new ClientActivityHealthJoinPoint(clientActivityHealthService, this.clientGroup);
	}

	@Bean
	public TransactionInstanceJoinPoint getTransactionInstanceJoinPoint(TransactionInstanceService transactionInstanceService) {
		return new TransactionInstanceJoinPoint(transactionInstanceService);
	}

	@Bean
	public TransactionTaskJoinPoint getTransactionTaskJoinPoint(TransactionTaskService transactionTaskService) {
		return new TransactionTaskJoinPoint(transactionTaskService);
	}

	@Bean
	public TransactionContextJoinPoint getTransactionContextJoinPoint(TransactionContextService transactionContextService) {
		return new TransactionContextJoinPoint(transactionContextService);
	}

	/**
	 * Each value mapping template below is a singleton built with no arguments, one per value
	 * type.
	 */
	@Bean
	public BigDecimalValueMappingTemplate getBigDecimalValueMappingTemplate() {
		return new BigDecimalValueMappingTemplate();
	}

	@Bean
	public BooleanValueMappingTemplate getBooleanValueMappingTemplate() {
		return new BooleanValueMappingTemplate();
	}

	@Bean
	public ByteValueMappingTemplate getByteValueMappingTemplate() {
		return new ByteValueMappingTemplate();
	}

	@Bean
	public CharacterValueMappingTemplate getCharacterValueMappingTemplate() {
		return new CharacterValueMappingTemplate();
	}

	@Bean
	public DateValueMappingTemplate getDateValueMappingTemplate() {
		return new DateValueMappingTemplate();
	}

	@Bean
	public DoubleValueMappingTemplate getDoubleValueMappingTemplate() {
		return new DoubleValueMappingTemplate();
	}

	@Bean
	public FloatValueMappingTemplate getFloatValueMappingTemplate() {
		return new FloatValueMappingTemplate();
	}

	@Bean
	public IntegerValueMappingTemplate getIntegerValueMappingTemplate() {
		return new IntegerValueMappingTemplate();
	}

	@Bean
	public LongValueMappingTemplate getLongValueMappingTemplate() {
		return new LongValueMappingTemplate();
	}

	@Bean
	public ObjectJsonValueMappingTemplate getObjectJsonValueMappingTemplate() {
		return new ObjectJsonValueMappingTemplate();
	}

	@Bean
	public ShortValueMappingTemplate getShortValueMappingTemplate() {
		return new ShortValueMappingTemplate();
	}

	@Bean
	public StringValueMappingTemplate getStringValueMappingTemplate() {
		return new StringValueMappingTemplate();
	}

	@Bean
	public TemporalValueMappingTemplate getTemporalValueMappingTemplate() {
		return new TemporalValueMappingTemplate();
	}

	/**
	 * The last three templates handle network channel, request and response values.
	 */
	@Bean
	public NetChannelValueMappingTemplate getNetChannelValueMappingTemplate() {
		return new NetChannelValueMappingTemplate();
	}

	@Bean
	public NetworkRequestValueMappingTemplate getNetworkRequestValueMappingTemplate() {
		return new NetworkRequestValueMappingTemplate();
	}

	@Bean
	public NetworkResponseValueMappingTemplate getNetworkResponseValueMappingTemplate() {
		return new NetworkResponseValueMappingTemplate();
	}

}
