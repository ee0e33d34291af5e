package com.torvevio.platform.kuiper.starter.annotations;

import com.torvevio.platform.core.configuration.PlatformCoreConfig;
import com.torvevio.platform.kuiper.starter.configuration.KuiperServiceConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 引入该注解之后,该模块相关Controller、Service才会正常使用
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
@Import({KuiperServiceConfig.class, PlatformCoreConfig.class})
public @interface EnableKuiperService {
}
