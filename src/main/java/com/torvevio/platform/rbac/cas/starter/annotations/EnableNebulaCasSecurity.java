/*
 * Marks a configuration class so that, when Spring processes it, the CAS security configuration,
 * web security configuration and CAS properties classes are registered in the application context
 * together.
 */
package com.torvevio.platform.rbac.cas.starter.annotations;

import com.torvevio.platform.rbac.cas.starter.configuration.CasProperties;
import com.torvevio.platform.rbac.cas.starter.configuration.CasSecurityConfig;
import com.torvevio.platform.rbac.cas.starter.configuration.WebSecurityConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({ CasSecurityConfig.class, WebSecurityConfig.class, CasProperties.class })
public @interface EnableNebulaCasSecurity {
}
