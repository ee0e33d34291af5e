/*
 * Put this annotation on a configuration class to import VenusFeignServiceAutoConfiguration, which
 * enables the Feign clients and component-scans for their fallbacks. Runtime retention lets Spring
 * read it.
 */
package com.torvevio.platform.venus.service.feign.annotations;

import com.torvevio.platform.venus.service.feign.configuration.VenusFeignServiceAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(VenusFeignServiceAutoConfiguration.class)
public @interface EnableVenusFeignService {
}
