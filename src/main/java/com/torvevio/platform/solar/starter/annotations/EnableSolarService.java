package com.torvevio.platform.solar.starter.annotations;

import com.torvevio.platform.solar.starter.configuration.SolarServiceConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 光伏云集成开发规范<br/>
 * 光伏云的SaaS化集成开发必须使用的注入标记
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({ SolarServiceConfig.class })
public @interface EnableSolarService {
}
