/*
 * Registers a bounded thread pool as the Spring bean "initServiceUrlExecutor" and returns it typed
 * only as Executor, so users can only submit tasks. Two threads take work first, then up to 100
 * tasks queue, then the pool grows to 10 threads.
 */
package com.torvevio.platform.solar.starter.configuration;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * ThreadPoolExecutor的相关参数<br/>
 * 解释如下：<br/>
 * 1.核心线程数会一直存在，不会销毁，但是设置allowCoreThreadTimeout = true
 * 核心线程数也可以空闲时销毁（keepAliveTime参数设置时间）<br/>
 * 2.超过核心线程数的线程如果空闲超过了keepAliveTime时间会被销毁掉<br/>
 * 3.如果任务超过了核心线程数，则会将任务放入workQueue并等待执行<br/>
 * <p>
 * 当workQueue>任务数量>核心线程数，会将任务放入任务队列中等待执行<br/>
 * 当workQueue已满且线程数小于maximumPoolSize时，会通过threadFactory创建新线程执行<br/>
 * 当任务数量>maximumPoolSize，会选择 RejectedExecutionHandler
 * handler拒绝执行此任务<br/>
 * </p>
 */
@Configuration
public class InitServiceUrlExecutorConfig {
    /**
     * 获取初始化服务地址专用线程池
     * <ul>
     * <li>核心线程2个，最大线程10个</li>
     * <li>存活时间120秒 【出去核心线程以外的线程空闲超过120秒就会结束】</li>
     * <li>用来暂时保存任务的工作队列，容量100 【暂时没有工作的任务列表】</li>
     * <li>队列和线程都已满时拒绝任务并抛出异常</li>
     * </ul>
     *
     * @return 初始化服务地址专用线程池
     */
    @Bean(value = "initServiceUrlExecutor")
    public Executor getcExecutor() {
        // With a core of 2 and a queue of 100, a third thread starts only once 100 tasks are
        // waiting.
        int corePoolSize = 2;
        int maximumPoolSize = 10;
        // Only threads above the core two end after 120 idle seconds, because
        // allowCoreThreadTimeOut is never set.
        int keepAliveTime = 120;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<Runnable>(100);

        // The default factory makes non-daemon threads, so idle core threads can keep the JVM
        // running.
        ThreadFactory threadFactory = Executors.defaultThreadFactory();
        // Once 10 tasks are running and 100 are queued, the next submission throws
        // RejectedExecutionException in the calling thread.
        RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();

        return new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, timeUnit, workQueue, threadFactory,
                rejectedExecutionHandler);
    }
}
