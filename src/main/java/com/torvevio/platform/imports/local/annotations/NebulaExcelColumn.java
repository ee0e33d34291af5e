package com.torvevio.platform.imports.local.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Excel列处理注解＜br＞
 * 
 * 配置对Excel中列数据的处理
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NebulaExcelColumn {
    /**
     * Excel列标题＜br＞
     * 
     * 这一列数据在Excel表格中标题
     *
     * @return 标题
     */
    String title() default "";

    /**
     * 列顺序
     * 
     * 这一列数据在Excel表格中所处的列序号，依据设置的列值从小到大排列
     *
     * @return 所处的列序号
     */
    int order();

    /**
     * 日期表达式
     * 
     * 如果这一列数据是日期类型，则需要按照这里面配置的表达式格式化日期
     *
     * @return 日期表达式
     */
    String format() default "";

    /**
     * 是否允许为空
     *
     * @return 默认为true，允许为空；如配置false，则不允许为空
     */
    boolean nullable() default true;

    /**
     * 验证规则
     * 
     * 如果配置则对表格中数据采用这个正则进行验证
     *
     * @return 验证规则
     */
    String regex() default "";

    /**
     * 校验错误信息
     * 
     * 如果校验错误，设置校验的错误信息
     *
     * @return 校验错误信息
     */
    String errorMessage() default "";
}
