/*
 * Runtime-retained method annotation that declares a service interface: its name and description,
 * whether it reads or writes data, a return-property filter, and the request and response handler
 * types and groups. Runtime retention lets reflection read these values while the program runs.
 */
package com.torvevio.platform.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.persistence.Inheritance;

/**
 * 芯云标准微服务接口的注解声明
 */
@Inheritance
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
@Documented
public @interface NebulaServiceMethod {

	// NULL is an ordinary constant, distinct from Java null, and is what scope() returns when
	// unset.
	public static enum ScopeType {
		NULL, READ, WRITE;
	}

	/**
	 * 接口名称
	 */
	public String name();

	/**
	 * 服务简介<br/>
	 * 服务最基本的介绍
	 */
	public String desc();

	/**
	 * 返回值列表过滤设置参数
	 */
	public String returnPropertiesFilter() default "";

	/**
	 * 接口所属领域范围，用于区分数据领域信息
	 * <p/>
	 * <ul>
	 * <li>若该设置项的值为：
	 * <code>NULL</code>，则具体的接口含义需要参照该接口的描述而明确</li>
	 * <li>若该设置项的值为：
	 * <code>READ</code>，则当前服务是只读属性的接口</li>
	 * <li>若该设置项的值为：
	 * <code>WRITE</code>，则当前服务是更新属性的接口</li>
	 * </ul>
	 */
	public ScopeType scope() default ScopeType.NULL;

	/**
	 * 修改数据的准备查询语句<br/>
	 * 该操作已经废弃
	 */
	@Deprecated
	public String recordQuery() default "";

	/**
	 * 恢复服务<br/>
	 * 该功能已经被废弃，保留只作兼容之用
	 */
	@Deprecated
	public String recoveryService() default "";

	/**
	 * RequestHandle类型<br/>
	 * 告知调用链，本服务的入参需要进行统一处理的处理器类型
	 */
	public Class<?>[] requestHandleTypes() default { Void.class };

	/**
	 * ResponseHandle类型<br/>
	 * 告知调用链，本服务的出参需要进行统一处理的处理器类型
	 */
	public Class<?>[] responseHandleTypes() default { Void.class };
	
	// Defaults to empty. The handler-type members instead default to a one-element array holding
	// Void.class, so readers see length one when none is set.
	public String requestHandleGroup() default "";
	
	public String responseHandleGroup() default "";

}
