/*
 * Spring configuration for the form engine module: it turns on @Async handling, registers the
 * module's components, JPA entities and repositories by package, and defines one named thread pool
 * that async methods select by bean name.
 */
package com.torvevio.platform.kuiper.starter.configuration;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 表单引擎（kuiper）的配置：组件扫描、实体与数据层的注册，以及表单明细导入导出任务使用的线程池
 */
@Configuration
@EnableAsync
@ComponentScan(basePackages = { "com.torvevio.platform.kuiper" })
@EntityScan(basePackages = { "com.torvevio.platform.kuiper.entity" })
@EnableJpaRepositories(basePackages = { "com.torvevio.platform.kuiper.starter.repository" })
public class KuiperServiceConfig {

  /**
   * Runs the form-details import and export tasks (@Async("fromDetailsMigrateExecutor")).
   */
  @Bean("fromDetailsMigrateExecutor")
  public Executor fromDetailsMigrateExecutor() {
    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    // Two threads run tasks at first. More threads, up to ten, start only once 100 tasks are
    // already waiting, and threads above two exit after 120 idle seconds.
    executor.setCorePoolSize(2);
    executor.setMaxPoolSize(10);
    executor.setQueueCapacity(100);
    executor.setKeepAliveSeconds(120);
    executor.setThreadNamePrefix("fromDetailsMigrateExecutor-");
    // When ten threads are busy and the queue is full, a further submission throws a rejection
    // exception to the caller instead of running.
    executor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
    return executor;
  }
}
