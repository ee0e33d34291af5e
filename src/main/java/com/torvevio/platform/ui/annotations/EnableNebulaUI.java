package com.torvevio.platform.ui.annotations;

import com.torvevio.platform.ui.configuration.NebulaUIConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Nebula UI启用注解
 *
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
@Import(NebulaUIConfig.class)
public @interface EnableNebulaUI {

}
