/*
 * Sets up the import module: it scans the module's entities, JPA repositories and components,
 * builds a small thread pool bean named importsExecutor, and supplies the handler for uncaught
 * exceptions from asynchronous methods. Pool sizes come from properties and default to one core
 * thread and two maximum threads. The two repositories are injected only so they can be handed to
 * that handler.
 */
package com.torvevio.platform.imports.local.config;

import com.torvevio.platform.imports.local.repository.ExportRepository;
import com.torvevio.platform.imports.local.repository.ImportRepository;
import com.torvevio.platform.imports.local.service.internal.CustomAsyncExceptionImpl;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.AsyncConfigurerSupport;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * 导入业务模块配置文件＜br＞
 * 
 * 配置线程池、资源扫描配置等
 * 
 *
 */
@Configuration
@EntityScan(basePackages = "com.torvevio.platform.imports.local.entity")
@EnableJpaRepositories(basePackages = "com.torvevio.platform.imports.local.repository")
@ComponentScan(basePackages = "com.torvevio.platform.imports.local")
@Component("_importsConfiguration")
public class ImportsConfiguration extends AsyncConfigurerSupport {
    /**
     * 线程池核心工作线程数
     */
    @Value("${empower.imports.pool.core-size:1}")
    private Integer coreSize;

    /**
     * 线程池最大工作线程数
     */
    @Value("${empower.imports.pool.max-size:2}")
    private Integer maxSize;

    /**
     * Held only to be passed into CustomAsyncExceptionImpl; exportRepository below is used the
     * same way.
     */
    @Autowired
    private ImportRepository importRepository;

    @Autowired
    private ExportRepository exportRepository;

    @Bean("importsExecutor")
    public ThreadPoolTaskExecutor taskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(coreSize);
        executor.setMaxPoolSize(maxSize);
        // A queue of two tasks: with the defaults, one thread runs and two tasks wait. A second
        // thread starts only once the queue is full, and a fifth concurrent task is rejected by
        // the executor's default abort policy.
        executor.setQueueCapacity(2);
        executor.setThreadNamePrefix("imports-task-executor-");
        // On shutdown, running and queued tasks get up to ten seconds to finish before the pool
        // stops waiting.
        executor.setAwaitTerminationSeconds(10);
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.initialize();
        return executor;
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        return new CustomAsyncExceptionImpl(importRepository, exportRepository);
    }
}
