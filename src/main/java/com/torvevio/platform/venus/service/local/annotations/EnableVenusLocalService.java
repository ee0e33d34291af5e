package com.torvevio.platform.venus.service.local.annotations;

import com.torvevio.platform.venus.service.local.configuration.VenusLocalServiceAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 用于开启本地服务的注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(VenusLocalServiceAutoConfiguration.class)
public @interface EnableVenusLocalService {

}
