/*
 * Marks a method parameter at runtime with an explicit name, which has no default and so must be
 * given on every use.
 */
package com.torvevio.platform.formengine.starter.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
@Documented
public @interface ServiceMethodParam {

    /**
     * 方法入参名称
     */
    String name();
}
