package com.torvevio.platform.tcc.common.joinpoint.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 跨服务调用时，相关方法上绑定的参数名称
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
@Documented
public @interface JoinPointerParameter {

	/**
	 * 远程调用其他微服务的相关此方法时的参数名称
	 * 
	 * @return 参数名称
	 */
	String name();

}
