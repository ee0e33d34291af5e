/*
 * Marks a method as a dynamic task. Only taskDesc must be given, and onlyOnce defaults to false,
 * which means the task runs periodically.
 */
package com.torvevio.platform.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention keeps these attributes readable through reflection while the program runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface DynamicTaskService {
	/**
	 * 措施任务是只执行一次，还是一直周期性执行
	 */
	boolean onlyOnce() default false;

	/**
	 * 任务起作用点
	 */
	String executePoint() default "";

	/**
	 * 只有onlyOnce为false的时候，才需要填写本执行表达式
	 */
	String cornExpression() default "";

	/**
	 * 任务描述
	 */
	String taskDesc();

	/**
	 * 任务生效点
	 */
	String validityPoint() default "";

}
