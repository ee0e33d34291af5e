/*
 * Streams the sheets of an .xlsx file through a SAX parser and turns each row's cells inside a
 * column window into an Object[] that is handed to an IRecordInterceptor. The constructor loads
 * the shared strings and styles once; each read call goes through reset, which reopens the package
 * and parses the chosen sheet or sheets with this object as the content handler. During parsing,
 * startElement records the row, the column and the cell type, characters collects the text, and
 * endElement decodes it into tempRowdata, which is delivered at the end of each row. Because a
 * read keeps its state in instance fields and shares one parser, reads on one instance must run
 * one at a time.
 */
package com.torvevio.platform.imports.local.excel.reader.impl;

import com.torvevio.platform.imports.local.excel.ExcelUtils;
import com.torvevio.platform.imports.local.excel.IRecordInterceptor;
import com.torvevio.platform.imports.local.exception.ImportsException;
import com.torvevio.platform.imports.local.excel.reader.IExcelReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStringsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class NewExcelEventReader extends DefaultHandler implements IExcelReader {

	private static final Logger LOGGER = LoggerFactory.getLogger(NewExcelEventReader.class);

	/**
	 * Static converters: Date treats the value as an Excel serial day number passed to DateUtil.
	 * Integer accepts only plain digits with an optional fraction and truncates, so "12.7" gives
	 * 12; any other text gives null.
	 */
	public static ConvertUtilsBean convertUtilsBean = new ConvertUtilsBean();
	static {
		convertUtilsBean.register(new Converter() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> T convert(Class<T> type, Object value) {
				if (value != null) {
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
					if (src.matches("\\d+(\\.\\d+)?")) {
						BigDecimal bigDecimal = new BigDecimal(value.toString());
						return (T) new Integer(bigDecimal.intValue());
					}
				}
				return null;
			}
		}, Integer.class);
	}

	private SharedStringsTable sst;

	private File file;

	private String lastContents;

	/**
	 * One slot per window column, at columnIndex - columnBeginIndex; it is replaced after every
	 * row.
	 */
	private Object[] tempRowdata;

	enum CellDataType {
		BOOL, ERROR, FORMULA, INLINESTR, SSTINDEX, NUMBER, DATE, NULL
	}

	private IRecordInterceptor<Object[]> recordInterceptor = null;

	// 列数
	private int minColumn;

	// 所在行index
	private int rowIndex = 0;

	// 所在列index
	private int columnIndex = 0;

	// 开始行
	private int rowBeginIndex = 0;

	// 开始列
	private int columnBeginIndex = 0;

	/**
	 * Optional target type per window column; it is used only when its length equals the window
	 * width.
	 */
	private Class<?>[] columnClasss;

	/**
	 * Zero-based rows still wanted in targeted mode, removed as each is delivered; null means
	 * every row from rowBeginIndex.
	 */
	private int[] rowIndexs;

	private XMLReader parser;

	/**
	 * 判断从读出的数据类型
	 */
	private CellDataType nextDataType = CellDataType.SSTINDEX;

	// 结果在源单元格的类型：
	// b(Boolean)
	// n(Number - this is the default)
	// e(Error)
	// s(String - shared string)
	// str(String - formula result)
	// 和可选的:
	// inlineStr(Inline string - different to normal strings in that the XSSFRichTextString
	// is directly in the cell, not via an index in the SST)

	private final DataFormatter formatter = new DataFormatter();
	/**
	 * Set for each cell by setNextDataType; they stay -1 and null when the cell has no style
	 * attribute.
	 */
	private short formatIndex;
	private String formatString;
	private StylesTable stylesTable;

	/**
	 * The shared strings table and styles table are read here once and reused by every later read
	 * of the same file.
	 */
	public NewExcelEventReader(InputStream is, File file) throws IOException, OpenXML4JException, SAXException {
		// The package is opened read-only (closing a read-write one writes it back) and closed
		// after use, here and on every read, so no handle on the file stays open.
		this.file = file;
		try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
			XSSFReader reader = new XSSFReader(pkg);
			this.sst = reader.getSharedStringsTable();
			this.stylesTable = reader.getStylesTable();
		}

		// The Xerces SAX parser is requested by class name and receives this object's callbacks.
		this.parser = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		// 禁止DOCTYPE声明，防止外部实体注入
		this.parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		this.parser.setContentHandler(this);
	}

	@Override
	public void startElement(String uri, String localName, String name, org.xml.sax.Attributes attributes)
			throws org.xml.sax.SAXException {
		// Cleared at each element start so that characters() gathers only the text of the current
		// element.
		lastContents = "";
		if ("row".equals(name)) {
			// The row's "r" attribute is 1-based; it is stored zero-based, so r="5" gives 4.
			rowIndex = Integer.parseInt(attributes.getValue("r")) - 1;
		} else if ("c".equals(name)) {
			String r = attributes.getValue("r");
			// Digits are stripped from the reference, so "C7" becomes "C", and one is subtracted
			// from the helper's result to get the stored column index.
			columnIndex = ExcelUtils.getColumnIndex(r.replaceAll("[0-9]", "")) - 1;
			setNextDataType(attributes);
		}

	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {

		if ("row".equals(name)) {
			handleNewRow();
		} else if ("v".equals(name) || "t".equals(name)) {
			Object r = null;
			if ("v".equals(name)) {
				r = getDataValue(lastContents.trim());
			} else {
				r = lastContents.trim();
			}
			// Only cells at or after rowBeginIndex and inside the window are stored. For example,
			// with columnBeginIndex 1 and a width of 3, columns 1 to 3 fill slots 0 to 2.
			if (rowIndex >= rowBeginIndex && columnIndex >= columnBeginIndex
					&& columnIndex < columnBeginIndex + minColumn) {
				// The value is stored raw when the class array is missing, has the wrong length or
				// has a null slot, and also when it is already of the target type; otherwise it
				// goes through ExcelUtils.convert.
				if (columnClasss == null || columnClasss.length != minColumn
						|| columnClasss[columnIndex - columnBeginIndex] == null) {// 如果Class[]不存在
					tempRowdata[columnIndex - columnBeginIndex] = r;
				} else if (!columnClasss[columnIndex - columnBeginIndex].isAssignableFrom(r.getClass())) {
					tempRowdata[columnIndex - columnBeginIndex] = ExcelUtils.convert(r, columnClasss[columnIndex - columnBeginIndex]);
				} else {
					tempRowdata[columnIndex - columnBeginIndex] = r;
				}
			}
		}
	}

	/**
	 * In targeted mode a listed row is delivered and removed from the list, and once the list is
	 * empty the marker exception aborts the parse; reset treats that exception as a normal finish.
	 * The interceptor receives the 1-based row number.
	 */
	private void handleNewRow() {
		if (rowIndexs != null) {
			if (ArrayUtils.contains(rowIndexs, rowIndex)) {
				recordInterceptor.handle(tempRowdata, rowIndex + 1);
				rowIndexs = ArrayUtils.removeElement(rowIndexs, rowIndex);
			}
			if (rowIndexs.length == 0) {
				throw new ImportsException("搜索完毕");
			}
		} else {
			if (rowIndex >= rowBeginIndex) {
				recordInterceptor.handle(tempRowdata, rowIndex + 1);
			}
		}
		// A new array is made because the interceptor may keep the one it received; readRow, for
		// example, stores it in a list.
		tempRowdata = new Object[minColumn];
	}

	/**
	 *
	 * <p>
	 * 说明:处理日期格式
	 * </p>
	 *
	 * @param attributes
	 */
	public void setNextDataType(org.xml.sax.Attributes attributes) {
		// A cell with no "t" attribute is treated as a number.
		nextDataType = CellDataType.NUMBER;
		formatIndex = -1;
		formatString = null;
		String cellType = attributes.getValue("t");
		String cellStyleStr = attributes.getValue("s");

		if ("b".equals(cellType)) {
			nextDataType = CellDataType.BOOL;
		} else if ("e".equals(cellType)) {
			nextDataType = CellDataType.ERROR;
		} else if ("inlineStr".equals(cellType)) {
			nextDataType = CellDataType.INLINESTR;
		} else if ("s".equals(cellType)) {
			nextDataType = CellDataType.SSTINDEX;
		} else if ("str".equals(cellType)) {
			nextDataType = CellDataType.FORMULA;
		}

		// The style index selects the cell's format. A format containing one of the listed date
		// patterns marks the cell as DATE, and its format string is replaced with a fixed
		// date-time pattern.
		if (cellStyleStr != null) {
			int styleIndex = Integer.parseInt(cellStyleStr);
			XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
			formatIndex = style.getDataFormat();
			formatString = style.getDataFormatString();
			Validate.notBlank(formatString,"日期格式不能为空，请检查导入excel文件单元格日期格式属性");
			if (formatString.contains("m/d/yy") || formatString.contains("m/d/yyyy")
					|| formatString.contains("yyyy/mm/dd") || formatString.contains("yyyy/m/d")) {
				nextDataType = CellDataType.DATE;
				this.formatString = "yyyy-MM-dd hh:mm:ss";
			}

			if (StringUtils.isBlank(formatString)) {
				nextDataType = CellDataType.NULL;
				formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
			}
		}
	}

	/**
	 *
	 * <p>
	 * 说明:对数据进行格式化和数据类型赋值
	 * </p>
	 */
	public Object getDataValue(String value) {
		Object result = null;
		switch (nextDataType) {
		case BOOL:
			// Only a leading '0' gives false; any other first character gives true.
			char first = value.charAt(0);
			result = (first == '0' ? Boolean.FALSE : Boolean.TRUE);
			break;
		case ERROR:
			// The error text is wrapped in quotes with an ERROR: prefix, so #N/A becomes
			// "ERROR:#N/A".
			result = "\"ERROR:" + value.toString() + '"';
			break;
		case FORMULA:
			result = value.toString();
			break;
		case INLINESTR:
			XSSFRichTextString rtsi = new XSSFRichTextString(value.toString());
			result = rtsi.toString();
			break;
		case SSTINDEX:
			String sstIndex = value.toString();
			try {
				// The value is an index into the shared strings table. Text that is not numeric
				// falls back to the raw value.
				int idx = Integer.parseInt(sstIndex);
				XSSFRichTextString rtss = new XSSFRichTextString(sst.getEntryAt(idx));

				result = rtss.toString();
			} catch (NumberFormatException ex) {
				result = value.toString();
			}
			break;
		case NUMBER:
			String numStr = "";
			// When the cell has a format, DataFormatter renders the number with it; underscores
			// are then removed and the result is trimmed.
			if (formatString != null) {
				numStr = formatter.formatRawCellContents(Double.parseDouble(value), formatIndex, formatString).trim();
			} else {
				numStr = value;
			}
			result = numStr.replace("_", "").trim();
			break;
		case DATE:
			String dateTimeStr = "";
			// The value is formatted with the fixed pattern set in setNextDataType, and any "T" is
			// replaced with a space.
			dateTimeStr = formatter.formatRawCellContents(Double.parseDouble(value), formatIndex, formatString);

			result = dateTimeStr.replace("T", " ");
			break;
		default:
			// A NULL-typed cell yields a single space.
			result = " ";
			break;
		}
		return result;
	}

	/**
	 *
	 * <p>
	 * 说明:得到标签中的字符
	 * </p>
	 *
	 * @param ch
	 * @param start
	 * @param length
	 * @throws org.xml.sax.SAXException
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
		// SAX may deliver one element's text in several chunks, so each chunk is appended rather
		// than assigned.
		lastContents += new String(ch, start, length);
	}

	@Override
	public void readSheet(Integer sheetIndex, int rowBeginIndex, int columnBeginIndex, int columnEndIndex,
			Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {
		// Row-range mode delivers every row from rowBeginIndex onward.
		reset(sheetIndex, rowBeginIndex, columnBeginIndex, columnEndIndex, null, classs, interceptor);
	}

	@Override
	public void readSheet(Integer sheetIndex, int columnBeginIndex, int columnEndIndex, int[] rowIndexs,
			Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {
		// Targeted mode starts at row 0 and delivers only the rows listed in rowIndexs.
		reset(sheetIndex, 0, columnBeginIndex, columnEndIndex, rowIndexs, classs, interceptor);
	}

	@Override
	public Object[] readRow(Integer sheetIndex, int rowIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs)
			throws UnsupportedOperationException {
		final List<Object[]> list = new ArrayList<>();
		// A targeted read of one zero-based row collects it into a list; if the row is never
		// reached, the method returns null.
		reset(sheetIndex, 0, columnBeginIndex, columnEndIndex, new int[] { rowIndex }, classs,
				new IRecordInterceptor<Object[]>() {
					@Override
					public void handle(Object[] t, int rowIndex) {
						list.add(t);
					}
				});
		return list.isEmpty() ? null : list.get(0);
	}

	private void reset(Integer sheetIndex, int rowBeginIndex, int columnBeginIndex, int columnEndIndex,
			int[] rowIndexs, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {
		// A non-null interceptor is required, since every delivered row goes to it.
		Validate.notNull(interceptor, "excel数据处理拦截器为空,请检查！");
		this.rowBeginIndex = rowBeginIndex;
		this.columnBeginIndex = columnBeginIndex;
		this.recordInterceptor = interceptor;
		this.columnClasss = classs;
		this.minColumn = columnEndIndex - columnBeginIndex + 1;
		this.rowIndexs = rowIndexs;
		// Counters and the row buffer are reset so that nothing carries over from a previous read.
		rowIndex = 0;
		columnIndex = 0;
		tempRowdata = new Object[minColumn];
		Iterator<InputStream> sheets;
		// The package is reopened read-only for each read and closed when the read ends.
		try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
			sheets = new XSSFReader(pkg).getSheetsData();

			int i = 0;
			while (sheets.hasNext()) {
				InputStream sheet = sheets.next();
				// 如果指定sheet页 比如:导入数据是第一个sheet，则sheetIndex为0，不匹配的sheet跳过
				boolean isSpecif = (sheetIndex != null && sheetIndex >= 0 && !sheetIndex.equals(i));
				if (isSpecif) {
					i++;
					continue;
				}
				InputSource sheetSource = new InputSource(sheet);
				try {
					parser.parse(sheetSource);
				} catch (ImportsException e) {

					// Only the early-stop message counts as a normal finish. Any other
					// ImportsException raised during parsing is logged and rethrown as
					// ImportsException.
					if (!"搜索完毕".equals(e.getMessage())) {
						LOGGER.error(e.getMessage(), e);
						throw new ImportsException("excel 封装错误");
					}

				} catch (SAXException e) {
					throw new ImportsException("excel文件读取失败", e);
				} catch (IOException e) {
					throw new ImportsException("excel文件读取失败", e);
				} finally {
					// The sheet stream is closed on every outcome, including the early-stop
					// exception.
					sheet.close();
				}
				i++;
			}
		} catch (IOException | OpenXML4JException e) {
			throw new ImportsException("excel文件读取失败", e);

		}
	}

}
