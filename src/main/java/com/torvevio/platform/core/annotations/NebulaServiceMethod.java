/*
 * A method annotation, kept at run time, that records a service method's name and description. It
 * also holds filter expressions for the returned properties and a read or write scope. Finally it
 * names the DTO types for input and output and the handle groups that process them.
 */
package com.torvevio.platform.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.persistence.Inheritance;

/**
 * Runtime retention with a method-only target lets these settings be read through reflection from
 * the annotated method.
 */
@Inheritance
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD }) // 批注要放在方法上面
@Documented
public @interface NebulaServiceMethod {

	/**
	 * 
	 * 服务方法的名字
	 */
	public String name();

	/**
	 * 
	 * 服务方法的描述
	 */
	public String desc();

	/**
	 * 
	 * 需要返回结果的json字符串表达 _ 非指定属性赋值 * 指定属性不赋值, # 指定属性赋值
	 * 属性与路径直接通过.进行区分
	 * 
	 */
	public String returnPropertiesFilter() default "_";

	/**
	 * 
	 * 需要返回的结果的json字符串表达, 和returnPropertiesFilter的作用一样, 只是比较适合返回两个view的情况
	 * 
	 */
	public String returnPropertiesFilterB() default "_";

	/**
	 * 
	 * 扫描级别
	 * 
	 */
	public ScopeType scope() default ScopeType.NULL;

	/**
	 * 
	 * 数据库记录查询方法
	 * 
	 */
	@Deprecated
	public String recordQuery() default "";

	/**
	 * 
	 * 数据库回复操作
	 * 
	 */
	@Deprecated
	public String recoveryService() default "";

	/**
	 * 
	 * 输入数据的DTO描述类型
	 * 
	 */
	public Class<?>[] requestHandleTypes() default Void.class;

	/**
	 * 
	 * 输出数据的DTO描述类型
	 * 
	 */
	public Class<?>[] responseHandleTypes() default Void.class;

	/**
	 * 
	 * 输入参数的处理句柄组
	 * 
	 */
	public String requestHandleGroup() default "";

	/**
	 * 
	 * 输出参数的处理句柄组
	 * 
	 */
	public String responseHandleGroup() default "";

	// The default scope() is NULL, so a method that sets no scope reports NULL rather than READ or
	// WRITE.
	public static enum ScopeType {
		NULL, READ, WRITE;
	}

}
