/*
 * Method-level metadata for exposing a service operation: a required name, description and READ or
 * WRITE scope, plus optional return-property filter, record query and recovery-service strings
 * that default to empty.
 */
package com.torvevio.platform.formengine.starter.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface KuiperServiceMethod {

    /**
     * 方法名称
     */
    String name();

    /**
     * 方法描述
     */
    String desc();

    /**
     * 返回属性过滤/依赖关系
     */
    String returnPropertiesFilter() default "";

    /**
     * 方法权限
     */
    ScopeType scope();

    /**
     * SQL关联信息
     */
    String recordQuery() default "";

    /**
     * 关联恢复服务
     */
    String recoveryService() default "";

    /**
     * Scope values for scope(); that element has no default, so each annotated method must choose
     * one.
     */
    enum ScopeType {
        /**
         * 读权限
         */
        READ,
        /**
         * 写权限
         */
        WRITE
    }
}
