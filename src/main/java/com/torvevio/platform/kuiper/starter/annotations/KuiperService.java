/*
 * Member-less marker annotation, kept at runtime for reflective lookup and allowed only on type
 * declarations.
 */
package com.torvevio.platform.kuiper.starter.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Documented
public @interface KuiperService {
    
}
