package com.torvevio.platform.imports.local.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 导出注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NebulaExcelExport {
    /**
     * 页大小
     * 
     * 导出文件时，数据查询每页大小
     */
    int pageSize() default 1000;

    /**
     * 文件名
     * 
     * 导出为excel时，excel文件默认名称，如果不配置，则系统自动选择实体的标题名称
     */
    String excelName() default "";

    /**
     * 数据页名称
     */
    String sheetName() default "数据";
}
