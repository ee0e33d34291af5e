/*
 * Type annotation, kept at runtime, describing one update method of the kind BuildUpdateMethods
 * lists: its name, condition parameters, value parameters and description, none with a default.
 */
package com.torvevio.platform.saturn.engine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Deprecated
public @interface SaturnUpdateMethod {

	/**
	 * 设置方法名
	 */
	public String methodName();

	/**
	 * 设置sql中用来作为检索条件的传入参数
	 */
	public String[] queryParams();

	/**
	 * 设置sql中用来作为更新内容的传入参数值
	 */
	public String[] updateParams();

	/**
	 * 设置方法的说明
	 */
	public String description();
}
