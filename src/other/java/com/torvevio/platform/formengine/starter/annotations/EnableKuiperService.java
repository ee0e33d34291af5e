package com.torvevio.platform.formengine.starter.annotations;

import com.torvevio.platform.formengine.starter.configuration.KuiperServiceConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用Kuiper服务，导入KuiperServiceConfig配置.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(KuiperServiceConfig.class)
public @interface EnableKuiperService {
}
