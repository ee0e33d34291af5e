/*
 * Wires annotation-driven method logging into Spring AOP. The advice and the pointcut are
 * registered under fixed bean names, then combined into one advisor, so the advice runs around the
 * methods the pointcut accepts. The class also provides a shared thread pool for logging work and
 * a prototype LoggerHandleRunnable.
 */
package com.torvevio.platform.core.configuration;

import com.torvevio.platform.core.service.log.LoggerHandler;
import com.torvevio.platform.core.service.log.aspect.AnnotationLoggerAroundAdvice;
import com.torvevio.platform.core.service.log.aspect.AnnotationLoggerDynamicPointcut;
import com.torvevio.platform.core.service.log.internal.LoggerHandleRunnable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * 日志配置
 *
 */
@Configuration(value = "LoggerConfig")
public class LoggerConfig {

    /**
     * 日志环绕通知
     */
    @Bean(value = "AnnotationLoggerAroundAdvice")
    public AnnotationLoggerAroundAdvice getAnnotationLoggerAroundAdvice() {
        return new AnnotationLoggerAroundAdvice();
    }

    /**
     * 带注解的日志连接点
     */
    @Bean(value = "AnnotationLoggerDynamicPointcut")
    public AnnotationLoggerDynamicPointcut getAnnotationLoggerDynamicPointcut() {
        return new AnnotationLoggerDynamicPointcut();
    }

    /**
     * 默认切面驱动
     *
     * @param methodLoggerAroundAdvice 日志环绕通知
     * @param annotationLoggerDynamicPointcut 带注解的日志连接点
     * @return 组合后的切面
     */
    @Bean
    public DefaultPointcutAdvisor getDefaultPointcutAdvisor(@Qualifier(value = "AnnotationLoggerAroundAdvice") AnnotationLoggerAroundAdvice methodLoggerAroundAdvice, @Qualifier(value = "AnnotationLoggerDynamicPointcut") AnnotationLoggerDynamicPointcut annotationLoggerDynamicPointcut) {
        // The qualifier values must equal the bean names declared above. Renaming either bean
        // without updating its qualifier breaks this injection.
        return new DefaultPointcutAdvisor(annotationLoggerDynamicPointcut, methodLoggerAroundAdvice);
    }

    /**
     * 日志记录统一的线程池
     */
    @Bean(value = "loggerTaskExecutor")
    public ThreadPoolExecutor taskExecutor() {
        // Core and maximum size are both 5 and the queue is unbounded, so at most five threads run
        // and further tasks queue without limit. The 60-second keep-alive never applies, because
        // no thread above the core size is created.
        return new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Prototype scope returns a new instance on every request. The bean is not registered when a
     * LoggerHandler bean already exists.
     */
    @Bean
    @ConditionalOnMissingBean(value = LoggerHandler.class)
    @Scope(value = "prototype")
    public LoggerHandleRunnable loggerHandleRunnable() {
        return new LoggerHandleRunnable();
    }
}
