/*
 * Wraps an IExcelReader and maps a set of readSheet and readRow overloads onto the reader's two
 * readSheet forms and its readRow. The overloads fill in defaults such as a zero start row or
 * column and a null type array. Sheets can be reached through the POI Workbook only when the
 * reader also implements IObgainWorkbook; the constructor captures that workbook once, and
 * getWorkbook and both getSheet methods depend on it. A static ConvertUtilsBean holds two custom
 * converters: Excel numeric dates to Date, and digit strings to Integer.
 */
package com.torvevio.platform.imports.local.excel;

import com.torvevio.platform.imports.local.excel.reader.IExcelReader;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.lang3.Validate;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * description:excel读取包装类
 */
public class ExcelReaderWrapper {

    public static final Logger LOGGER = LoggerFactory.getLogger(ExcelReaderWrapper.class);
    /**
     * Null unless the wrapped reader implements IObgainWorkbook; set only at construction.
     */
    private Workbook wb;

    public static final ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();

    static {
        //注册日期转换类型
        convertUtilsBean.register(new Converter() {
            @Override
            public <T> T convert(Class<T> type, Object value) {
                if (value != null) {
                    // The value's text is parsed as an Excel serial day number and converted by
                    // POI's DateUtil; non-numeric text such as "abc" throws NumberFormatException.
                    return (T) DateUtil.getJavaDate(Double.parseDouble(value.toString()));
                }
                return null;
            }
        }, Date.class);

        //注册整数转换类型
        convertUtilsBean.register(new Converter() {
            @Override
            public <T> T convert(Class<T> type, Object value) {
                if (value != null) {
                    String src = value.toString();
                    // Only unsigned digits with an optional fraction match, so "12.7" gives 12
                    // because intValue truncates, while "-3", "1e3" or " 5" give null.
                    if (src.matches("\\d+(\\.\\d+)?")) {
                        BigDecimal bigDecimal = new BigDecimal(value.toString());
                        return (T) new Integer(bigDecimal.intValue());
                    }
                }
                return null;
            }
        }, Integer.class);
    }

    private IExcelReader excelReader;

    public ExcelReaderWrapper(IExcelReader excelReader) {
        this.excelReader = excelReader;
        // The workbook is fetched here, so a reader implementing IObgainWorkbook has to be able to
        // supply it right after its own construction.
        if (excelReader instanceof IObgainWorkbook) {
            this.wb = ((IObgainWorkbook) excelReader).getWorkbook();
        }
    }

    public Workbook getWorkbook() {
        // Readers without IObgainWorkbook leave wb null, so for them this method and both getSheet
        // methods throw UnsupportedOperationException.
        if (wb == null) {
            throw new UnsupportedOperationException("不支持该操作");
        }
        return this.wb;
    }

    public Sheet getSheet(String name) {
        Validate.notBlank(name,"sheet名称不能为空");
        // Validate rejects a null or blank name first; POI's getSheet returns null when no sheet
        // has this name.
        return this.getWorkbook().getSheet(name);
    }

    public Sheet getSheet(int sheetIndex) {
        // A negative index fails here with IllegalArgumentException; an index past the last sheet
        // is left to POI's zero-based getSheetAt.
        Validate.isTrue(sheetIndex > -1, "sheet索引小于0");
        return this.getWorkbook().getSheetAt(sheetIndex);
    }

    /**
     * 主要适用多行同格式excel，一次性读取所有行(只适用读取字符串)
     *
     * @param sheetNumber        sheetNumber
     * @param columnEndIndex     columnEndIndex
     * @param recordInterceptor recordInterceptor
     */
    public void readSheet(int sheetNumber, int columnEndIndex, IRecordInterceptor<Object[]> recordInterceptor) {
        // Reads from row 0 and column 0 up to columnEndIndex, passing no types.
        excelReader.readSheet(sheetNumber, 0, 0, columnEndIndex, null, recordInterceptor);
    }

    public void readSheet(int sheetNumber, int rowBeginIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs, IRecordInterceptor<Object[]> recordInterceptor) {
        excelReader.readSheet(sheetNumber, rowBeginIndex, columnBeginIndex, columnEndIndex, classs, recordInterceptor);
    }

    /**
     * Use this overload rather than passing a literal null for the types, since null would match
     * both the array and the List overload and would not compile.
     */
    public void readSheet(int sheetNumber, int rowBeginIndex, int columnBeginIndex, int columnEndIndex, IRecordInterceptor<Object[]> recordInterceptor) {
        excelReader.readSheet(sheetNumber, rowBeginIndex, columnBeginIndex, columnEndIndex, null, recordInterceptor);
    }

    /**
     * 从rowStartIndex，columnBeginIndex开始读取,读取固定列值
     *
     * @param sheetNumber        sheetNumber
     * @param columnEndIndex     columnEndIndex
     * @param recordInterceptor recordInterceptor
     */
    public void readSheet(int sheetNumber, int rowBeginIndex, int columnBeginIndex, int columnEndIndex, List<Class<?>> classList, IRecordInterceptor<Object[]> recordInterceptor) {
        // classList must not be null; its order is kept in the array handed to the reader.
        Class<?>[] classs = new Class[classList.size()];
        classList.toArray(classs);
        excelReader.readSheet(sheetNumber, rowBeginIndex, columnBeginIndex, columnEndIndex, classs, recordInterceptor);
    }

    /**
     * 适用单页单行或者多行不连续，一次性读取所有行(只适用读取字符串)，
     *
     * @param sheetNumber        sheetNumber
     * @param columnEndIndex     columnEndIndex
     * @param recordInterceptor recordInterceptor
     */
    public void readSheet(int sheetNumber, int columnEndIndex, int[] rowIndexs, IRecordInterceptor<Object[]> recordInterceptor) {
        // Uses the reader's row-list form with columns from 0 to columnEndIndex; only the rows
        // listed in rowIndexs are read.
        excelReader.readSheet(sheetNumber, 0, columnEndIndex, rowIndexs, null, recordInterceptor);
    }

    /**
     * 适用单页单行或者多行不连续，一次性读取所有行，按classs指定类型转换
     *
     * @param sheetNumber        sheetNumber
     * @param columnEndIndex     columnEndIndex
     * @param recordInterceptor recordInterceptor
     */
    public void readSheet(int sheetNumber, int columnBeginIndex, int columnEndIndex, int[] rowIndexs, Class<?>[] classs, IRecordInterceptor<Object[]> recordInterceptor) {
        excelReader.readSheet(sheetNumber, columnBeginIndex, columnEndIndex, rowIndexs, classs, recordInterceptor);
    }

    /**
     * 读取单行数据（只能返回字符串）
     *
     * @param sheetNumber    sheetNumber
     * @param rowIndex       rowIndex
     * @param columnEndIndex columnEndIndex
     * @return obj
     */
    public Object[] readRow(int sheetNumber, int rowIndex, int columnEndIndex) {
        // Same as the five-argument readRow, with column 0 as the start and no types.
        return excelReader.readRow(sheetNumber, rowIndex, 0, columnEndIndex, null);
    }

    /**
     * 读取单行数据
     *
     * @param sheetNumber      sheetNumber
     * @param rowIndex         rowIndex
     * @param columnBeginIndex columnBeginIndex
     * @param columnEndIndex   columnEndIndex
     * @param classs           classs
     * @return obj
     */
    public Object[] readRow(int sheetNumber, int rowIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs) {
        return excelReader.readRow(sheetNumber, rowIndex, columnBeginIndex, columnEndIndex, classs);
    }

}
