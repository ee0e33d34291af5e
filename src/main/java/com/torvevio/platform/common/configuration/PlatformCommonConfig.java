/*
 * Sets up the shared platform.common beans: a scan of that package without TenantFilterConfig,
 * tenant property binding, a mutex service, and a pool plus start-up runner for initializing each
 * app code's environment. After the context starts, the runner calls initAll on the init handle,
 * and the asynchronous init work then runs on the pool declared here.
 */
package com.torvevio.platform.common.configuration;

import com.torvevio.platform.common.service.init.InitProcessEnvironmentHandle;
import com.torvevio.platform.common.service.init.InitProcessEnvironmentThreadFactory;
import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.service.redis.RedisMutexServiceDefaultImpl;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 平台公共部分（platform.common）的配置：注册公共组件、租户配置、redis互斥服务，
 * 以及按应用编码初始化环境所需的线程池与启动入口。
 * 网关过滤器AppFilter/TenantFilter另见TenantFilterConfig，由使用它们的安全模块一并引入。
 */
@Configuration
@ComponentScan(basePackages = "com.torvevio.platform.common",
        excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE, classes = TenantFilterConfig.class))
@EnableConfigurationProperties(SimpleTenantProperties.class)
public class PlatformCommonConfig {

    /**
     * 基于redisson的互斥/计数服务；已有其他声明（如rbac的CodeConfig）时不再声明
     */
    @Bean("redisMutexService")
    @ConditionalOnMissingBean(RedisMutexService.class)
    public RedisMutexService redisMutexService() {
        return new RedisMutexServiceDefaultImpl();
    }

    /**
     * InitProcessEnvironmentForAppCodeTask.init以@Async("initProcessThreadPoolExecutor")执行
     */
    @Bean("initProcessThreadPoolExecutor")
    public ThreadPoolTaskExecutor initProcessThreadPoolExecutor(InitProcessEnvironmentThreadFactory threadFactory) {
        // Tasks fill the 5 core threads first, then queue up to 1000, and only a full queue makes
        // the pool grow toward 10 threads; for example, 20 tasks submitted at once leave 5 running
        // and 15 waiting, with no sixth thread.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(5);
        executor.setMaxPoolSize(10);
        executor.setQueueCapacity(1000);
        // The given factory builds every thread in the pool, so whatever it sets on a thread
        // applies to all init work.
        executor.setThreadFactory(threadFactory);
        return executor;
    }

    /**
     * 系统启动后，按各应用编码初始化环境
     */
    @Bean
    @Order(Ordered.LOWEST_PRECEDENCE)
    public CommandLineRunner initProcessEnvironmentRunner(InitProcessEnvironmentHandle initProcessEnvironmentHandle) {
        // LOWEST_PRECEDENCE places this runner after runners with higher precedence; initAll is
        // called on the start-up thread, so an exception it throws fails the start.
        return args -> initProcessEnvironmentHandle.initAll();
    }
}
