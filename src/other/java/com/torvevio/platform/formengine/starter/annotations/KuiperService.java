package com.torvevio.platform.formengine.starter.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标准件，系统内部可根据需求自行声明方法，但不建议在方法上添加任何Spring相关注解
 * <p>
 * 此注解标注在类型上
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface KuiperService {
}
