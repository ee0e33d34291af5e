/*
 * Runtime-readable method annotation that declares a dynamic scheduled task: only taskDesc must be
 * supplied, while onlyOnce defaults to false and executePoint, cornExpression and validityPoint
 * default to empty strings.
 */
package com.torvevio.nebula.task.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * RUNTIME retention keeps the values readable by reflection while the application runs, and the
 * METHOD target means it can only be placed on methods.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
@Documented
public @interface DynamicTaskService {

  /**
   * 是否只执行一次，默认为false
   * 
   * @return
   */
  public boolean onlyOnce() default false;

  /**
   * 执行时间点
   */
  public String executePoint() default "";

  /**
   * cron表达式
   * 
   * @return
   */
  public String cornExpression() default "";

  /**
   * 任务描述信息，在开发的过程中可以设计具体的任务描述信息
   * 
   * @return
   */
  public String taskDesc();

  /**
   * 任务有效期
   * 
   * @return
   */
  public String validityPoint() default "";

}
