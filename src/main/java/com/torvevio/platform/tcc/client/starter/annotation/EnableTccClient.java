package com.torvevio.platform.tcc.client.starter.annotation;

import com.torvevio.platform.common.configuration.PlatformCommonConfig;
import com.torvevio.platform.tcc.client.starter.configuration.TccClientConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * tcc client 端启动注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({ PlatformCommonConfig.class, TccClientConfig.class })
public @interface EnableTccClient {

}
