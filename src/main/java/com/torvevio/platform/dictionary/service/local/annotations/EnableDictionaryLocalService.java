package com.torvevio.platform.dictionary.service.local.annotations;

import com.torvevio.platform.dictionary.service.local.configuration.DictionaryLocalServiceAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 用于启用字典服务的开关注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
@Import(DictionaryLocalServiceAutoConfiguration.class)
public @interface EnableDictionaryLocalService {

}
