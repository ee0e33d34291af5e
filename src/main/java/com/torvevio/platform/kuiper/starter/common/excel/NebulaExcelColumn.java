package com.torvevio.platform.kuiper.starter.common.excel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 基于Excel批量导入注解
 * <p>
 * excel 导入注解
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface NebulaExcelColumn {
    /**
     * 字段在表头中显示名
     */
    String title() default "";

    /**
     * 字段在行中第几列 从0开始
     */
    int order();

    /**
     * 时间格式化
     */
    String format() default "";

    /**
     * 非空时的错误提示信息
     */
    String errorMessage() default "";

    /**
     * 校验规则
     */
    String regex() default "";

    /**
     * 是否允许为空
     */
    boolean nullable() default true;
}
