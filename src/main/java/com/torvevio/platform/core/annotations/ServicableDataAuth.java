package com.torvevio.platform.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.persistence.Inheritance;

/**
 * 表示服务端要提供数据权限服务
 */
@Inheritance
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD }) // 批注要放在方法上面
@Documented
public @interface ServicableDataAuth {

}
