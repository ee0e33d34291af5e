/*
 * Runtime-retained annotation for method parameters, with one name attribute that has no default,
 * so every use must supply it.
 */
package com.torvevio.platform.kuiper.starter.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
@Documented
public @interface ServiceMethodParam {
	/**
	 * 当前参数描述
	 * 
	 * @return 描述
	 */
	String name();
}
