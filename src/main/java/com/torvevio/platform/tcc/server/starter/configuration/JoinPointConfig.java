/*
 * Declares the server's join-point beans: prototype request and response task objects, three
 * bounded thread pools named after their roles, a prototype NotifyMappingConsumer, one singleton
 * value-mapping template per built-in value type, and one join point for each of four
 * transaction-related services. The consumer is fed by the singleton
 * PriorityNotifyBlockingMapQueue defined in TccServerConfig. The notify service and the inbound
 * handler receive that same queue instance, so all three work on one shared queue. Each executor
 * is defined only when no bean of its name exists, so an application can supply its own pool under
 * that name.
 */
package com.torvevio.platform.tcc.server.starter.configuration;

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
import com.torvevio.platform.tcc.server.joinpoint.internal.ClientActivityHealthJoinPoint;
import com.torvevio.platform.tcc.server.joinpoint.internal.TransactionContextJoinPoint;
import com.torvevio.platform.tcc.server.joinpoint.internal.TransactionInstanceJoinPoint;
import com.torvevio.platform.tcc.server.joinpoint.internal.TransactionTaskJoinPoint;
import com.torvevio.platform.tcc.server.service.ClientActivityHealthService;
import com.torvevio.platform.tcc.server.service.TransactionContextService;
import com.torvevio.platform.tcc.server.service.TransactionInstanceService;
import com.torvevio.platform.tcc.server.service.TransactionTaskService;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * 连接点配置信息
 */
@Configuration
public class JoinPointConfig {
    /**
     * 此为Service下发到客户端，请求到客户端的链接点
     * 
     * @return 这个地方返回的请求任务实体
     */
    @Bean("joinPointerRequestTask")
    @Scope("prototype")
    public JoinPointerRequestTask getJoinPointerRequestTask(){
        // Prototype scope means Spring builds a fresh JoinPointerRequestTask on every getBean call
        // or injection point, so tasks obtained separately never share fields.
        return new JoinPointerRequestTask();
    }
    
    /**
     * 此为客户端收到Service下发请求后的回复任务
     * 
     * @return 这个地方返回的请求任务实体
     */
    @Bean("joinPointerResponseTask")
    @Scope("prototype")
    public JoinPointerResponseTask getJoinPointerResponseTask(){
        // Also prototype scope: each response task fetched from the context is a separate object.
        return new JoinPointerResponseTask();
    }
    
    /**
     * 链接点请求下发任务线程
     * 
     * @return 
     */
    @Bean("joinPointerTaskExecutor")
    @ConditionalOnMissingBean(name = "joinPointerTaskExecutor")
    public ExecutorService getJoinPointerTaskExecutor(){
        // The factory only sets thread names. The threads come from the plain Thread constructor,
        // so they inherit daemon status and priority from the thread that creates them.
        ThreadFactory requestTaskExecutorFactory = new ThreadFactory() {
            // The counter belongs to this factory alone, so numbering starts at 0 for this pool
            // and grows by one per created thread: joinpoint-task-thread-0,
            // joinpoint-task-thread-1, and so on.
            private AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable target) {
                String threadName = "joinpoint-task-thread-" + count.getAndIncrement();
                return new Thread(target, threadName);
            }
        };
        // Up to 20 core threads run first. Extra tasks then wait in the 256-slot queue, and the
        // pool grows toward 50 threads only when that queue is full. With 50 busy threads and 256
        // queued tasks, the next submission is refused by the default abort policy with a
        // RejectedExecutionException. Threads above the core 20 end after 10 idle seconds.
        return new ThreadPoolExecutor(20, 50, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(256), requestTaskExecutorFactory);
    }
    
    /**
     * 回复生产队列的消费线程
     * 
     * @return 
     */
    @Bean("responseConsumerExecutor")
    @ConditionalOnMissingBean(name = "responseConsumerExecutor")
    public ExecutorService getResponseConsumerExecutor(){
        // Uses the same naming scheme as the task pool, with its own counter starting at 0.
        ThreadFactory responseConsumerFactory = new ThreadFactory(){
            private AtomicInteger count = new AtomicInteger();
            
            @Override
            public Thread newThread(Runnable target) {
                String threadName = "joinpoint-response-consumer-thread-" + count.getAndIncrement();
                return new Thread(target, threadName);
            }
        };
        // A smaller pool: 5 core threads, growing to 10 only once 256 tasks are queued. It holds
        // at most 266 tasks at once (10 running, 256 waiting), and the next submission is
        // rejected.
        return new ThreadPoolExecutor(5, 10, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(256), responseConsumerFactory);
    }
    
    /**
     * {@link NotifyMappingConsumer}消费线程
     * 
     * @return 
     */
    @Bean("notifyMappingConsumerExecutor")
    @ConditionalOnMissingBean(name = "notifyMappingConsumerExecutor")
    public ExecutorService getNotifyMappingConsumerExecutor(){
        ThreadFactory notifyMappingConsumerFactory = new ThreadFactory(){
            private AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable target) {
                String threadName = "joinpoint-notifymapping-consumer-thread-" + count.getAndIncrement();
                return new Thread(target, threadName);
            }
        };
        // Core and maximum are both 5, so this pool never grows, and the 10-second keep-alive does
        // not retire core threads by default. Once 5 tasks run and 256 wait, further submissions
        // are rejected.
        return new ThreadPoolExecutor(5, 5, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(256), notifyMappingConsumerFactory);
    }
    
    /**
     * Prototype scope: each lookup builds a new consumer, but every one of them is bound to the
     * same singleton queue, content holder and UUID service beans, so consumers obtained this way
     * all read from one queue instance.
     */
    @Bean("notifyMappingConsumer")
    @Scope("prototype")
    public NotifyMappingConsumer getNotifyMappingConsumer(
        PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> queue, 
        AbstractJoinPoinContentHolder joinPoinContentHolder,
        UuidGenerationService idGenerationService
    ){
        return new NotifyMappingConsumer(
            queue, 
            joinPoinContentHolder, 
            idGenerationService
        );
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link BigDecimalValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public BigDecimalValueMappingTemplate getBigDecimalValueMappingTemplate(){
        // The sixteen template beans from here on are singletons built with no arguments, so the
        // context holds exactly one shared instance of each value type's template.
        return new BigDecimalValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link BooleanValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public BooleanValueMappingTemplate getBooleanValueMappingTemplate(){
        return new BooleanValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link ByteValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public ByteValueMappingTemplate getByteValueMappingTemplate(){
        return new ByteValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link CharacterValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public CharacterValueMappingTemplate getCharacterValueMappingTemplate(){
        return new CharacterValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link DateValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public DateValueMappingTemplate getDateValueMappingTemplate(){
        return new DateValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link DoubleValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public DoubleValueMappingTemplate getDoubleValueMappingTemplate(){
        return new DoubleValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link FloatValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public FloatValueMappingTemplate getFloatValueMappingTemplate(){
        return new FloatValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link IntegerValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public IntegerValueMappingTemplate getIntegerValueMappingTemplate(){
        return new IntegerValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link LongValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public LongValueMappingTemplate getLongValueMappingTemplate(){
        return new LongValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link ObjectJsonValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public ObjectJsonValueMappingTemplate getObjectJsonValueMappingTemplate(){
        return new ObjectJsonValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link ShortValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public ShortValueMappingTemplate getShortValueMappingTemplate(){
        return new ShortValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link StringValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public StringValueMappingTemplate getStringValueMappingTemplate(){
        return new StringValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link TemporalValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public TemporalValueMappingTemplate getTemporalValueMappingTemplate(){
        return new TemporalValueMappingTemplate();
    }
    
    /**
     * 内置基础类型值连接点自有转换方式{@link NetChannelValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public NetChannelValueMappingTemplate getNetChannelValueMappingTemplate(){
        return new NetChannelValueMappingTemplate();
    }
    
    /**
     * 内置网络请求基础类型值连接点自有转换方式{@link NetworkRequestValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public NetworkRequestValueMappingTemplate getNetworkRequestValueMappingTemplate(){
        return new NetworkRequestValueMappingTemplate();
    }
    
    /**
     * 内置网络响应基础类型值连接点自有转换方式{@link NetworkResponseValueMappingTemplate}的定义
     * 
     * @return
     */
    @Bean
    public NetworkResponseValueMappingTemplate getNetworkResponseValueMappingTemplate(){
        return new NetworkResponseValueMappingTemplate();
    }
    
    /**
     * 客户端活动检查相关连接点
     * 
     * @param clientActivityHealthService
     * @return
     */
    @Bean
    public ClientActivityHealthJoinPoint getClientActivityHealthJoinPoint(ClientActivityHealthService clientActivityHealthService){
        // Gets the singleton ClientActivityHealthServiceImpl from ServiceConfig, so this join
        // point shares one health-service instance with NotifyServiceImpl, the task service and
        // the instance service.
        return new ClientActivityHealthJoinPoint(clientActivityHealthService);
    }
    
    /**
     * 事务实例提供的内置连接点配置
     * 
     * @param transactionInstanceService
     * @return
     */
    @Bean
    public TransactionInstanceJoinPoint getTransactionInstanceJoinPoint(TransactionInstanceService transactionInstanceService){
        // The service is resolved by type, so exactly one bean assignable to
        // TransactionInstanceService must exist in the context, or startup fails.
        return new TransactionInstanceJoinPoint(transactionInstanceService);
    }
    
    /**
     * 事务上下文提供的内置连接点配置
     * 
     * @param transactionContextService
     * @return
     */
    @Bean
    public TransactionContextJoinPoint getTransactionContextJoinPoint(TransactionContextService transactionContextService){
        // Wraps the singleton TransactionContextService from ServiceConfig, the same instance that
        // the task and instance services were built with.
        return new TransactionContextJoinPoint(transactionContextService);
    }
    
    /**
     * 事务任务提供的内置连接点配置
     * 
     * @param transactionTaskService
     * @return
     */
    @Bean
    public TransactionTaskJoinPoint getTransactionTaskJoinPoint(TransactionTaskService transactionTaskService){
        // Wraps the TransactionTaskService singleton, the same instance on which ServiceConfig
        // sets the transaction instance service through its setter.
        return new TransactionTaskJoinPoint(transactionTaskService);
    }
}
