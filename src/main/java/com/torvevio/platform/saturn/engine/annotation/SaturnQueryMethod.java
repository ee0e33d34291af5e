package com.torvevio.platform.saturn.engine.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used as an element of BuildQueryMethods.methods. params and queryTypes are paired by index, so
 * both arrays must have the same length.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Deprecated
public @interface SaturnQueryMethod {
	public static enum QueryType {
		Equal, NotEqual, Like, GreaterThan, GreaterThanEqual, LessThan, LessThanEqual, In, IsNull, IsNotNull
	};

	/**
	 * 设置方法名
	 */
	public String methodName();

	/**
	 * 设置方法的说明
	 */
	public String description();

	/**
	 * 设置查询条件的参数（属性名，关联属性使用“.”分隔，例如org.code）
	 */
	public String[] params();

	/**
	 * 设置每一个查询参数对应的查询方式
	 */
	public QueryType[] queryTypes();
}
