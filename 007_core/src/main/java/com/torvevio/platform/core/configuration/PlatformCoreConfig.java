package com.torvevio.platform.core.configuration;

import com.torvevio.platform.common.configuration.SimpleTenantProperties;
import com.torvevio.platform.common.filters.AppFilter;
import com.torvevio.platform.common.filters.TenantFilter;
import com.torvevio.platform.common.service.init.InitProcessEnvironmentThreadFactory;
import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.service.redis.RedisMutexServiceDefaultImpl;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 技术中台核心配置：核心、公共组件的扫描，核心实体与数据层的注册（实体管理器由多应用数据源配置统一提供），
 * 数据视图/数据权限缓存，初始化过程与动态数据源的线程池，分布式锁服务以及租户/应用过滤器。
 */
@Configuration
@EnableAsync
@EnableCaching
@EnableConfigurationProperties(SimpleTenantProperties.class)
@ComponentScan(basePackages = { "com.torvevio.platform.core", "com.torvevio.platform.common" })
@EntityScan(basePackages = { "com.torvevio.platform.core.entity" })
@EnableJpaRepositories(basePackages = { "com.torvevio.platform.core.repository" })
public class PlatformCoreConfig {

  /**
   * The caches the data view and data permission services name in their @Cacheable/@CacheEvict.
   */
  @Bean
  public CacheManager cacheManager() {
    return new ConcurrentMapCacheManager("dataView", "dataViewAuth", "dataAuth", "dataAuthPreRul", "dataAuthPrefabricate");
  }

  /**
   * Runs the per-appCode environment init tasks (@Async("initProcessThreadPoolExecutor")).
   */
  @Bean("initProcessThreadPoolExecutor")
  public Executor initProcessThreadPoolExecutor(InitProcessEnvironmentThreadFactory threadFactory) {
    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    executor.setCorePoolSize(2);
    executor.setMaxPoolSize(10);
    executor.setQueueCapacity(100);
    executor.setKeepAliveSeconds(120);
    executor.setThreadFactory(threadFactory);
    executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
    return executor;
  }

  /**
   * Runs the work on external data sources (@Async("dynamicExecutor")); sized as the form engine's
   * pool of the same name.
   */
  @Bean("dynamicExecutor")
  public Executor dynamicExecutor() {
    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    executor.setCorePoolSize(2);
    executor.setMaxPoolSize(10);
    executor.setQueueCapacity(100);
    executor.setKeepAliveSeconds(120);
    executor.setThreadNamePrefix("dynamicExecutor-");
    executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
    return executor;
  }

  @Bean("redisMutexService")
  @Primary
  public RedisMutexService redisMutexService() {
    return new RedisMutexServiceDefaultImpl();
  }

  @Bean
  public AppFilter appFilter() {
    return new AppFilter();
  }

  @Bean
  public TenantFilter tenantFilter() {
    return new TenantFilter();
  }
}
