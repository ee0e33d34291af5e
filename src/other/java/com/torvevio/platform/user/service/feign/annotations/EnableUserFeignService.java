package com.torvevio.platform.user.service.feign.annotations;

import com.torvevio.platform.user.service.feign.configuration.UserFeignServiceAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 开启用户服务Feign的注解，作用于Spring程序的启动类上；
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import({UserFeignServiceAutoConfiguration.class})
public @interface EnableUserFeignService {
}
