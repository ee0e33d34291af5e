package com.torvevio.platform.formengine.ui.annotations;

import com.torvevio.platform.formengine.ui.configuration.KuiperUIConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 激活配置类
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(KuiperUIConfig.class)
public @interface EnableKuiperUI {
}
