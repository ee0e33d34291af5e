/*
 * Loads the whole workbook into memory at construction, as an HSSF workbook for XLS or an XSSF one
 * for XLSX, each with its own formula evaluator. Both readSheet variants loop over row indexes and
 * call readRow for each one, then pass the resulting array to the interceptor. readRow maps each
 * cell to a plain value through getObjectValue, and converts that value to the requested column
 * class when it is not already assignable. The workbook and evaluator are built once and then
 * shared by every read.
 */
package com.torvevio.platform.imports.local.excel.reader.impl;

import com.torvevio.platform.imports.local.enums.ExcelTypeEnum;
import com.torvevio.platform.imports.local.excel.IObgainWorkbook;
import com.torvevio.platform.imports.local.excel.IRecordInterceptor;
import com.torvevio.platform.imports.local.exception.ImportsException;
import com.torvevio.platform.imports.local.excel.reader.IExcelReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.lang3.Validate;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Dom方式读Excel
 *
 */
public class DomExcelReader implements IExcelReader, IObgainWorkbook {

    /**
     * Static, so a single converter instance is shared by all readers.
     */
    public static final ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();

    /**
     * Used only for FORMULA cells in getObjectValue; it must belong to the same workbook as the
     * cell.
     */
    FormulaEvaluator evaluator = null;

    private Workbook wb;

    /**
     * @param fileType 文件类型
     * @param input    excel的文件输入流对象
     */
    public DomExcelReader(ExcelTypeEnum fileType, InputStream input) {
        // An unknown file type and an IOException from parsing both surface as ImportsException,
        // so a failed construction leaves no usable reader.
        try {
            if (fileType == ExcelTypeEnum.XLS) {
                wb = new HSSFWorkbook(input);
                evaluator = new HSSFFormulaEvaluator((HSSFWorkbook) wb);
            } else if (fileType == ExcelTypeEnum.XLSX) {
                wb = new XSSFWorkbook(input);
                evaluator = new XSSFFormulaEvaluator((XSSFWorkbook) wb);
            } else {
                throw new ImportsException("创建excel失败,请检查文件格式。");
            }
        } catch (IOException e) {
            throw new ImportsException("创建excel失败,请检查文件路径。");
        }

    }

    @Override
    public void readSheet(Integer sheetIndex, int rowBeginIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {

        Sheet sheet = wb.getSheetAt(sheetIndex);

        // commons-lang3 Validate.notNull throws a NullPointerException carrying the message when
        // the sheet is null.
        Validate.notNull(sheet, "sheet不存在", new Object[]{});

        // getLastRowNum is the zero-based index of the last row, so the loop bound is inclusive;
        // for example, rowBeginIndex 1 and last row 10 reads rows 1..10 and reports row numbers
        // 2..11.
        int lastRow = sheet.getLastRowNum();

        for (int i = rowBeginIndex; i <= lastRow; i++) {
            Object[] os = readRow(sheetIndex, i, columnBeginIndex, columnEndIndex, classs);
            // This variant reports the 1-based row number i + 1, while the row-list variant below
            // passes the index exactly as given.
            interceptor.handle(os, i + 1);
        }

    }

    @Override
    public void readSheet(Integer sheetIndex, int columnBeginIndex, int columnEndIndex, int[] rowIndexs, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {
        // Rows are read in array order, and a duplicated index is read and reported twice.
        for (int i : rowIndexs) {

            Object[] os = readRow(sheetIndex, i, columnBeginIndex, columnEndIndex, classs);
            interceptor.handle(os, i);
        }

    }

    /**
     * A null cell and an ERROR cell both yield the empty string rather than null.
     */
    private Object getObjectValue(Cell cell) {
        Object r = "";
        if (cell != null) {
            CellType type = cell.getCellType();
            switch (type) {
                case NUMERIC: {
                    double val = cell.getNumericCellValue();
                    // Whole numbers become Long and others stay Double; for example, 3.0 gives 3L
                    // and 2.5 gives 2.5. Date cells are NUMERIC, so they come back as serial
                    // numbers.
                    long temp = Math.round(val);
                    if (val == temp) {
                        r = temp;
                    } else {
                        r = val;
                    }

                    break;
                }
                case BOOLEAN:
                    r = cell.getBooleanCellValue();
                    break;
                case ERROR:
                    r = "";
                    break;
                case FORMULA:
                    // evaluateInCell replaces the formula with its result in the cell and returns
                    // that cell, so the recursive call sees the result type; this changes the
                    // workbook held in memory.
                    r = getObjectValue(evaluator.evaluateInCell(cell));
                    break;
                default:
                    r = cell.getRichStringCellValue().getString();
                    break;
            }
        }
        return r;
    }

    @Override
    public Object[] readRow(Integer sheetIndex, int rowIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs) throws UnsupportedOperationException {

        // Negative indexes or a reversed column range fail here, before any sheet access.
        if (sheetIndex < 0 || rowIndex < 0 || columnBeginIndex < 0 || columnEndIndex < 0 || columnBeginIndex > columnEndIndex) {
            throw new ImportsException("行列索引 必须大于等于0且列开始索引必须小于等于列结束索引");
        }

        Sheet sheet = wb.getSheetAt(sheetIndex);

        if (sheet == null) {
            throw new ImportsException("sheet不存在");
        }

        // The array holds one slot per column in the inclusive range; for example, columns 2..5
        // give 4 slots.
        Object[] os = new Object[columnEndIndex - columnBeginIndex + 1];
        Row row = sheet.getRow(rowIndex);
        if (row != null) {
            for (int i = 0; i < os.length; i++) {
                Cell cell = row.getCell(i + columnBeginIndex);
                os[i] = getObjectValue(cell);
                if (os[i] != null) {
                    // 将数据转换为 相应的类型
                    if (classs != null && classs.length == os.length && classs[i] != null
                            && !classs[i].isAssignableFrom(os[i].getClass())) {
                        os[i] = convertUtilsBean.convert(os[i], classs[i]);
                    }
                }
            }
        } else { // 当数据中间有隔行时，返回空
            // A row missing from the sheet gives all empty strings, and no type conversion is
            // applied to them.
            os = new Object[columnEndIndex - columnBeginIndex + 1];
            Arrays.fill(os, "");
        }

        return os;
    }

    @Override
    public Workbook getWorkbook() {
        // Exposes the loaded workbook, including any formula cells already replaced by their
        // evaluated values.
        return wb;
    }

}
