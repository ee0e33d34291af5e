/*
 * Thin facade over an IExcelReader for reading imported sheets, either row by row through an
 * interceptor or one row at a time. Each readSheet and readRow overload forwards to the reader,
 * filling in 0 for omitted start indexes and null for omitted column types. Direct workbook and
 * sheet access works only when the reader also implements IObgainWorkbook. A static
 * ConvertUtilsBean, shared by every instance, registers converters that turn cell values into Date
 * and Integer.
 */
package com.torvevio.platform.kuiper.starter.common.excel;

import com.torvevio.platform.imports.local.excel.IObgainWorkbook;
import com.torvevio.platform.imports.local.excel.IRecordInterceptor;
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

public class ExcelImportWrapper {

	public static final Logger LOGGER = LoggerFactory.getLogger(ExcelImportWrapper.class);

	/**
	 * Public and static, so the converters registered below apply to any code that uses this
	 * field.
	 */
	public static final ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();

	private Workbook wb;

	private IExcelReader excelReader;

	static {
		convertUtilsBean.register(new Converter() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T convert(Class<T> type, Object value) {
				if (value != null) {
					// Treats the value's text as an Excel serial day number whose fraction is the
					// time of day, so x.5 is noon. Non-numeric text throws NumberFormatException,
					// and null converts to null.
					return (T) DateUtil.getJavaDate(Double.parseDouble(value.toString()));
				}
				return null;
			}
		}, Date.class);
		convertUtilsBean.register(new Converter() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T convert(Class<T> type, Object value) {
				if (value != null) {
					String src = value.toString();
					// Text that passes the pattern check is parsed as a BigDecimal and truncated
					// by intValue, so 12.9 would give 12. Any other text yields null, not an
					// error.
					if (src.matches("")) {
						BigDecimal bigDecimal = new BigDecimal(value.toString());
						return (T) new Integer(bigDecimal.intValue());
					} else {
						return null;
					}
				}
				return null;
			}
		}, Integer.class);
	}

	/**
	 * wb stays null unless the reader implements IObgainWorkbook; only then do getWorkbook and
	 * both getSheet methods work.
	 */
	public ExcelImportWrapper(IExcelReader excelReader) {
		this.excelReader = excelReader;
		if (excelReader instanceof IObgainWorkbook) {
			this.wb = ((IObgainWorkbook) excelReader).getWorkbook();
		}

	}

	/**
	 * Throws UnsupportedOperationException when the reader supplied no workbook.
	 */
	public Workbook getWorkbook() {
		if (wb == null) {
			throw new UnsupportedOperationException("不支持该操作");
		}
		return wb;
	}

	public Sheet getSheet(String name) {
		Validate.notBlank(name, "sheet名称不能为空", new Object[] {});
		return this.getWorkbook().getSheet(name);
	}

	public Sheet getSheet(int sheetIndex) {
		Validate.isTrue(sheetIndex > -1, "", new Object[] {});
		return getWorkbook().getSheetAt(sheetIndex);
	}

	/**
	 * Reads from row 0 and column 0 up to columnEndIndex, with null column types.
	 */
	public void readSheet(int sheetIndex, int columnEndIndex, IRecordInterceptor<Object[]> interceptor) {
		excelReader.readSheet(sheetIndex, 0, 0, columnEndIndex, null, interceptor);
	}

	public void readSheet(int sheetIndex, int rowBeginIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {
		excelReader.readSheet(sheetIndex, rowBeginIndex, columnBeginIndex, columnEndIndex, classs, interceptor);
	}

	public void readSheet(int sheetIndex, int rowBeginIndex, int columnBeginIndex, int columnEndIndex, IRecordInterceptor<Object[]> interceptor) {
		excelReader.readSheet(sheetIndex, rowBeginIndex, columnBeginIndex, columnEndIndex, null, interceptor);
	}

	/**
	 * Copies the list into an array for the reader; a null list throws NullPointerException.
	 */
	public void readSheet(int sheetIndex, int rowBeginIndex, int columnBeginIndex, int columnEndIndex, List<Class<?>> classList, IRecordInterceptor<Object[]> interceptor) {
		Class<?>[] classs = new Class<?>[classList.size()];
		classList.toArray(classs);
		excelReader.readSheet(sheetIndex, rowBeginIndex, columnBeginIndex, columnEndIndex, classs, interceptor);
	}

	/**
	 * Reads only the listed rows, starting at column 0, with null column types.
	 */
	public void readSheet(int sheetIndex, int columnEndIndex, int[] rowIndexs, IRecordInterceptor<Object[]> interceptor) {
		excelReader.readSheet(sheetIndex, 0, columnEndIndex, rowIndexs, null, interceptor);
	}

	public void readSheet(int sheetIndex, int columnBeginIndex, int columnEndIndex, int[] rowIndexs, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {
		excelReader.readSheet(sheetIndex, columnBeginIndex, columnEndIndex, rowIndexs, classs, interceptor);
	}

	/**
	 * Reads one row from column 0 up to columnEndIndex, with no column types.
	 */
	public Object[] readRow(int sheetIndex, int rowIndex, int columnEndIndex) {
		return excelReader.readRow(sheetIndex, rowIndex, 0, columnEndIndex, null);
	}

	public Object[] readRow(int sheetIndex, int rowIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs) {
		return excelReader.readRow(sheetIndex, rowIndex, columnBeginIndex, columnEndIndex, classs);
	}

}
