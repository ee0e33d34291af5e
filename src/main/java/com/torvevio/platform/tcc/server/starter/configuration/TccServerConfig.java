/*
 * Serves as the entry configuration imported by @EnableTccServer. It turns on auto-configuration
 * and scans com.torvevio.platform.tcc.server, which also picks up the sibling configuration
 * classes in this package. It defines the network side: a channel initializer wrapping an inbound
 * handler, the handler itself unless the application supplies one, the priority queue shared by
 * the handler, notify service and consumers, and the channel worker pool.
 */
package com.torvevio.platform.tcc.server.starter.configuration;

import com.torvevio.platform.tcc.common.joinpoint.JoinPointerResponse;
import com.torvevio.platform.tcc.common.joinpoint.notify.AbstractNotify;
import com.torvevio.platform.tcc.common.network.AbstractTccInboundHandler;
import com.torvevio.platform.tcc.common.network.PriorityNotifyBlockingMapQueue;
import com.torvevio.platform.tcc.common.network.SocketTccChannelInitializer;
import com.torvevio.platform.tcc.server.network.SocketTccInboundHandler;
import com.torvevio.platform.tcc.server.starter.service.init.SpringAspectJoinPoinContentHolder;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * 分布式事务服务器的配置
 */
@Configuration
@EnableAutoConfiguration
@ComponentScan(basePackages = {"com.torvevio.platform.tcc.server"})
public class TccServerConfig {
    /**
     * 服务端使用的暴露类
     * 
     * @param socketTccInboundHandler
     * @return
     */
    @Bean
    public SocketTccChannelInitializer getSocketTccChannelInitializer(AbstractTccInboundHandler socketTccInboundHandler){
        return new SocketTccChannelInitializer(socketTccInboundHandler);
    }
    
    /**
     * 具有优先级的通知增强队列
     * 
     * @return 
     */
    @Bean
    public PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> getPriorityNotifyBlockingMapQueue(){
        // Orders notifies by request time: compare returns the millisecond gap from target to
        // resource, which is negative when resource was requested earlier. Example: resource at
        // 12:00:00.100 and target at 12:00:00.350 give Duration.between(target, resource) of -250
        // ms, so compare returns -250 and resource sorts before target. Both request times must be
        // non-null, or Duration.between throws a NullPointerException.
        return new PriorityNotifyBlockingMapQueue<>(new Comparator<AbstractNotify>() {
            @Override
            public int compare(AbstractNotify resource, AbstractNotify target) {
                LocalDateTime resourceRequestTime = resource.getRequestTime();
                LocalDateTime targetRequestTime = target.getRequestTime();
                Duration duration = Duration.between(targetRequestTime, resourceRequestTime);
                return (int)duration.toMillis();
            }
        });
    }
    
    /**
     * 内核级别的口令处理程序<br />
     * 此内容可以看到，直接使用{@link Bean}配置的内容，将会是最底层的，如果在外围有其他设置的话
     * <code>@Component</code>包，相当于是此处配置方案无效，但并不影响<code>{@link Scope}</code>与
     * {@link ConditionalOnMissingBean}
     * 这两个注解的正确性
     * 
     * @return AbstractTccInboundHandler 口令处理器
     */
    @Bean
    @Scope("prototype")
    @ConditionalOnMissingBean(AbstractTccInboundHandler.class)
    public AbstractTccInboundHandler getTccInboundHandler(SpringAspectJoinPoinContentHolder joinPoinContentHolder, 
            PriorityNotifyBlockingMapQueue<String, AbstractNotify, JoinPointerResponse> priorityNotifyBlockingMapQueue){
        // Prototype scope combined with @ConditionalOnMissingBean: when no other handler is
        // registered, each injection point, such as the channel initializer above, gets its own
        // new SocketTccInboundHandler, and all of these handlers share the one priority queue.
        return new SocketTccInboundHandler(joinPoinContentHolder, priorityNotifyBlockingMapQueue);
    }
    
    /**
     * 构建一个基于socket方式下的网络处理线程池
     * 
     * @return
     */
    @Bean("TccWorkExecutor")
    public ExecutorService getTccWorkExecutor(){
        // The queue is bounded to 256 waiting tasks. Together with the pool limits, this caps held
        // work at 296 tasks (40 running, 256 queued) before submissions are rejected.
        ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(256);
        ThreadFactory  threadFactory = new ThreadFactory() {
            private AtomicInteger currentCount = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, String.format("tcc-server-channel-worker-%d", currentCount.getAndIncrement()));
            }
        };
        // The pool grows from 20 to 40 threads only after the queue is full, and threads above 20
        // are retired after 1000 idle seconds.
        return new ThreadPoolExecutor(20, 40, 1000, TimeUnit.SECONDS, workQueue, threadFactory);
    }
}
