package com.torvevio.platform.core.configuration;

import com.torvevio.platform.common.configuration.PlatformCommonConfig;
import com.torvevio.platform.core.service.internal.UserModelCodeGenerateServiceImpl;
import com.torvevio.platform.user.common.service.UserModelCodeGenerateService;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 技术中台核心配置：核心组件的扫描（公共部分由PlatformCommonConfig引入，其中包括分布式锁服务与初始化过程的线程池），
 * 核心实体与数据层的注册（实体管理器由多应用数据源配置统一提供），数据视图/数据权限缓存，以及动态数据源的线程池。
 */
@Configuration
@EnableAsync
@EnableCaching
@Import(PlatformCommonConfig.class)
@ComponentScan(basePackages = { "com.torvevio.platform.core" })
@EntityScan(basePackages = { "com.torvevio.platform.core.entity" })
@EnableJpaRepositories(basePackages = { "com.torvevio.platform.core.repository" })
public class PlatformCoreConfig {

  /**
   * The caches the data view and data permission services name in their @Cacheable/@CacheEvict,
   * and those of kuiper's template, instance and activity services.
   */
  @Bean
  public CacheManager cacheManager() {
    return new ConcurrentMapCacheManager("dataView", "dataViewAuth", "dataAuth", "dataAuthPreRul", "dataAuthPrefabricate",
        "template", "instance", "activity");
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

  /**
   * Position and position-level codes from the code rules organization_code_rule and
   * position_level_code_rule, unless the program supplies its own generator.
   */
  @Bean
  @ConditionalOnMissingBean(UserModelCodeGenerateService.class)
  public UserModelCodeGenerateService userModelCodeGenerateService() {
    return new UserModelCodeGenerateServiceImpl();
  }
}
