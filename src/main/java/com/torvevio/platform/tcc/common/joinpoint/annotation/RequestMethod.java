/*
 * Method annotation, kept at run time for reflection, that attaches a request URI path to the
 * annotated method.
 */
package com.torvevio.platform.tcc.common.joinpoint.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 请求信息
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
@Documented
public @interface RequestMethod {

	// Required element: no default is declared, so every use must supply a path.
	String uriPath();

}
