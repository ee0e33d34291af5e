package com.torvevio.platform.tcc.server.starter.annotation;

import com.torvevio.platform.common.configuration.PlatformCommonConfig;
import com.torvevio.platform.tcc.server.starter.configuration.TccServerConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 服务端启动开关
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({PlatformCommonConfig.class, TccServerConfig.class})
public @interface EnableTccServer {
}
