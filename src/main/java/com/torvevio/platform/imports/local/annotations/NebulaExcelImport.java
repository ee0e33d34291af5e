package com.torvevio.platform.imports.local.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Excel导入注解
 * 
 * 依据Excel工具导入数据动作
 * 
 * 此注解主要配置的是使用Excel工具导入数据的位置等
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NebulaExcelImport {
    /**
     * 起始行数
     * 
     * 从Excel表格中第几行开始读取数据，从0开始算起
     *
     * @return 行数
     */
    int startRow() default 0;

    /**
     * 起始列
     * 
     * 从Excel表格中新建列开始读取数据，从0开始算起
     *
     * @return 列
     */
    int startColumn() default 0;

    /**
     * 最后一列
     * 
     * 从Excel表格中读取列的范围，从起始列开始，到这一列结束。
     * 
     * 如果配置为大于0的数，则表示读取最远到这一列的数据，如果为0则表示不限制读取列数直到Excel遇到空列为止（Excel表格中如果有一列数据为空，则认为是所有数据都已经读取完毕）
     *
     * @return 最后一列的列序号
     */
    int endColumn() default -1;

    /**
     * Sheet页下标
     * 
     * 在复杂的Excel表格中，可以包含多个Sheet，这里的配置表示读取第几个Sheet页数据，默认从第一页开始
     *
     * @return Sheet页下标
     */
    int sheetIndex() default 0;
}
