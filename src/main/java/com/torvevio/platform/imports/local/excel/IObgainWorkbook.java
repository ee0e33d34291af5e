package com.torvevio.platform.imports.local.excel;

import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel 读取
 * 取出 excel 对象
 */
public interface IObgainWorkbook {
    /**
     * Supplies the Apache POI Workbook to read from.
     */
    Workbook getWorkbook();
}
