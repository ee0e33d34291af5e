package com.torvevio.platform.titan.starter.annotations;

import com.torvevio.platform.titan.starter.configuration.TitanServiceConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 用来开启Titan-Core模块
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({TitanServiceConfig.class})
public @interface EnableTitanService {

}
