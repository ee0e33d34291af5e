package com.torvevio.platform.rbac.security.starter.annotations;

import com.torvevio.platform.rbac.security.starter.configuration.SecurityConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 快速安全配置注解，导入默认的安全配置
 */
@Documented
@Import({SecurityConfig.class})
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableNebulaDefaultSecurity {
}
