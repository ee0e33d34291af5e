/*
 * Names the two Excel file formats and keeps each one's file extension, without the dot, as its
 * value.
 */
package com.torvevio.platform.imports.local.enums;

/**
 * excel文件类型，value为文件后缀名
 *
 */
public enum ExcelTypeEnum {

    /**
     * 2003及以下版本的excel
     */
    XLS("xls"),
    /**
     * 2007及以上版本的excel
     */
    XLSX("xlsx");

    private String value;

    ExcelTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
