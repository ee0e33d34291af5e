/*
 * Creates the thread pool that @Async methods select by the name marsTaskExecutor, with core and
 * maximum thread counts taken from MarsExecutorProperties.
 */
package com.torvevio.platform.mars.policy.process.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@EnableAsync
@Configuration
public class MarsTaskConfiguration {

    @Bean("marsTaskExecutor")
    public ThreadPoolTaskExecutor taskExecutor(MarsExecutorProperties properties) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(properties.getTaskInitSize());
        // Threads beyond the core size start only once the 10-slot queue is full; with max 4, a
        // task arriving while 4 threads run and 10 tasks wait is rejected.
        executor.setMaxPoolSize(properties.getTaskMaxSize());
        // 队列中最大的数
        executor.setQueueCapacity(10);
        // 线程名称前缀
        executor.setThreadNamePrefix("mars-task-executor-");
        // 当调度器shutdown被调用时等待的时间，用于关机时优雅处理
        executor.setAwaitTerminationSeconds(0);
        // 是否应该在关闭时等待剩余的作业完成
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.initialize();
        return executor;
    }

}
