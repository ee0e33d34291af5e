package com.torvevio.platform.rbac.security.starter.annotations;

import com.torvevio.platform.rbac.security.starter.configuration.SecurityConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 惯例包内提供默认的spring security启用类
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE})
@Documented
@Import({SecurityConfig.class})
public @interface EnableKuiperDefaultSecurity {

}
