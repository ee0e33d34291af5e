/*
 * Registers a bounded thread pool as the Spring bean named dynamicExecutor. The pool's threads
 * come from a factory that is handed the injected DynamicDataSourceManager, so every thread the
 * pool creates is built with access to that manager. Field injection happens before the bean
 * method runs, which is why the manager is available when the factory is constructed.
 */
package com.torvevio.platform.formengine.starter.configuration;

import com.torvevio.platform.formengine.starter.repository.dynamic.DynamicDataSourceManager;
import com.torvevio.platform.formengine.starter.repository.dynamic.DynamicDataSourceThreadFactory;
import com.torvevio.platform.formengine.starter.repository.dynamic.DynamicDataSourceThreadPoolExecutor;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;

// 动态数据源处理类
@Configuration // 表示这个类为一个配置类
@EnableAsync // 开启异步调用支持
public class DynamicDataSourceExecutorConfig {

    @Autowired
    private DynamicDataSourceManager dynamicDataSourceManager;

    // 定义一个名称为dynamicExecutor的线程池
    @Bean("dynamicExecutor")
    public Executor getcExecutor() {

        // By standard ThreadPoolExecutor rules, 2 core threads run first, then tasks wait in the
        // 100-slot queue, and threads grow toward 10 only once the queue is full.
        int corePoolSize = 2;
        int maximumPoolSize = 10;
        // Threads beyond the 2 core ones end after 120 idle seconds.
        int keepAliveTime = 120;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(100);
        DynamicDataSourceThreadFactory threadFactory = new DynamicDataSourceThreadFactory(dynamicDataSourceManager);
        // Once 10 threads are busy and 100 tasks are queued, a new submission throws
        // RejectedExecutionException rather than running on the caller.
        RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();

        // 重写线程池的线程创建bean，通过子线程的切换实现数据库的切换
        DynamicDataSourceThreadPoolExecutor dynamicExecutor = new DynamicDataSourceThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                timeUnit,
                workQueue,
                threadFactory,
                rejectedExecutionHandler
        );

        return dynamicExecutor;
    }
}
