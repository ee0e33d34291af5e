/*
 * Static factories that wrap either a new streaming xlsx workbook or a given workbook in an
 * ExcelExportWrapper; the class cannot be instantiated.
 */
package com.torvevio.platform.imports.local.excel;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * excel写出工具{@link ExcelExportWrapper}的构建器
 *
 */
public class ExcelExportWrapperBuilder {

    /**
     * 内存中保留的行数，超出的行写入临时文件
     */
    private static final int ROW_KEEP_INMEMORY = 100;

    private ExcelExportWrapperBuilder() {
    }

    /**
     * 基于一个新的流式xlsx工作簿（SXSSF）构建，适合大数据量导出
     */
    public static ExcelExportWrapper buildWithSXSSFWorkbook() {
        SXSSFWorkbook wb = new SXSSFWorkbook(ROW_KEEP_INMEMORY);
        // Rows flushed beyond the 100 kept in memory go to gzip-compressed temporary files,
        // trading CPU for disk space.
        wb.setCompressTempFiles(true);
        return new ExcelExportWrapper(wb);
    }

    /**
     * 基于已有的工作簿构建
     */
    public static ExcelExportWrapper build(Workbook wb) {
        return new ExcelExportWrapper(wb);
    }
}
