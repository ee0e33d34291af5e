/*
 * Unchecked error for Excel import and export that can name the annotated column at fault; the
 * shorter constructors pass null for the column and the cause.
 */
package com.torvevio.platform.kuiper.starter.common.excel.exception;

import com.torvevio.platform.kuiper.starter.common.excel.NebulaExcelColumn;

/**
 * Excel导入导出（数据迁移）过程中的错误，可带上出错的列
 */
public class ExcelMigrateException extends RuntimeException {

    private static final long serialVersionUID = 5392215874310524190L;

    /**
     * Null when the error is not tied to a column, so callers must check it before use.
     */
    private final NebulaExcelColumn nebulaExcelColumn;

    public ExcelMigrateException(String message) {
        this(null, message, null);
    }

    public ExcelMigrateException(NebulaExcelColumn nebulaExcelColumn, String message) {
        this(nebulaExcelColumn, message, null);
    }

    public ExcelMigrateException(NebulaExcelColumn nebulaExcelColumn, String message, Throwable cause) {
        super(message, cause);
        this.nebulaExcelColumn = nebulaExcelColumn;
    }

    public NebulaExcelColumn getNebulaExcelColumn() {
        return nebulaExcelColumn;
    }
}
