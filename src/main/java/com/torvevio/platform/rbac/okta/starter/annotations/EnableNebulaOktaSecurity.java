package com.torvevio.platform.rbac.okta.starter.annotations;

import com.torvevio.platform.rbac.okta.starter.configuration.OktaSecurityConfig;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 开启Okta安全配置
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Documented
@Import({ OktaSecurityConfig.class })
public @interface EnableNebulaOktaSecurity {

}
