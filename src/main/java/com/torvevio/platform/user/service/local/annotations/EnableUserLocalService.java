package com.torvevio.platform.user.service.local.annotations;

import com.torvevio.platform.user.service.local.configuration.UserLocalServiceAutoConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 *
 * 用于在需要人员与组织功能的项目中，通过此注解绑定需要的bean
 *
 * @ClassName: EnableUserLocalService
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({UserLocalServiceAutoConfiguration.class})
public @interface EnableUserLocalService {
}
