package com.torvevio.platform.dictionary.service.feign.anotations;

import com.torvevio.platform.dictionary.service.feign.configuration.DictionaryFeignServiceAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 本注解用于开启“字典服务集成和定制”功能，该注解一般使用在Application
 * 系统的启动类中
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(value = {DictionaryFeignServiceAutoConfiguration.class})
public @interface EnableDictionaryFeignService {

}
