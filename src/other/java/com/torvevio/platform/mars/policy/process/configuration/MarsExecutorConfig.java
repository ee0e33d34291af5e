/*
 * Registers two named thread pools as Spring beans, one for timers and one for execution.
 */
package com.torvevio.platform.mars.policy.process.configuration;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MarsExecutorConfig {

    @Bean("mars_timer_thread_pool")
    public ThreadPoolExecutor getMarsTimerThreadPool() {
        // The queue is unbounded, so the pool stays at its 5 core threads.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(5, 10, 0, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
        return threadPoolExecutor;
    }

    @Bean("mars_extcutor_thread_pool")
    public ThreadPoolExecutor getMarsExtcutorThreadPool() {
        // Past 10 threads, tasks queue up to 500; only then do threads grow toward 100, and beyond
        // that the default policy rejects.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(10, 100, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<>(500));
        return threadPoolExecutor;
    }

}
