/*
 * Builds an Excel workbook from rows of Java values and writes it out. The workbook is either
 * passed in or read from a stream: the stream's leading bytes choose the older binary format or
 * the XML format, and the XML format is wrapped for streaming writes. init then registers date and
 * text formats and a default style that wraps text and centres it vertically. The paint methods
 * fill cells row by row. Each cell's number format comes from an explicit format or the value's
 * type, and derived styles are cached and reused. fillCellValue records the widest value seen per
 * sheet and column, and export must come last: it turns those widths into column widths, writes
 * the workbook and, for a streaming workbook, disposes its temporary files.
 */
package com.torvevio.platform.imports.local.excel;

import com.torvevio.platform.imports.local.exception.ImportsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelExportWrapper {

	public static final Logger LOGGER = LoggerFactory.getLogger(ExcelExportWrapper.class);

	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Number of rows a streaming workbook keeps in memory before older rows are flushed to
	 * temporary storage.
	 */
	private static final Integer ROW_KEEP_INMEMORY = 100;
	/**
	 * Used both as a new sheet's default column width and as the width recorded for cells whose
	 * value is null or a Date, since those get no measured length.
	 */
	private static final Integer DEFAULT_COLUMN_WIDTH = 20;
	private static final String DEFAULT_CHARACTER = "utf-8";
	private Workbook wb;
	private CellStyle defaultCellStyle = null;
	/**
	 * Derived styles keyed by the base style's toString, "_" and the format string, so each base
	 * and format pair is built once per wrapper.
	 */
	private Map<String, CellStyle> cellStyleCache = new HashMap<String, CellStyle>();
	/**
	 * Maps a format string to its index in this workbook's DataFormat table; init seeds it and
	 * buildFormtCellStyle adds to it.
	 */
	private Map<String, Short> formatCache = new HashMap<String, Short>();
	/**
	 * For each sheet, the largest recorded content length per column index; setMaxWidth fills it
	 * and exportBeforeHandle reads it.
	 */
	private Map<Sheet, Map<Integer, Integer>> columnWidth = new HashMap<Sheet, Map<Integer, Integer>>();
	private DataFormat dataFormat;
	/**
	 * When false, no widths are recorded and export leaves column widths as buildSheet set them.
	 */
	private boolean autoColumnWidth = true;

	/**
	 * 针对常见格式的java类型的默认的excel格式支持
	 * 
	 * DATE 转 "yyyy-MM-dd HH:mm:ss"
	 * 
	 * STRING 转 "@"
	 * 
	 */
	private Map<String, String> dataFormatCache = new HashMap<String, String>();

	/**
	 * Reads a workbook from the stream. OLE2 content gives an HSSFWorkbook. OOXML content is
	 * loaded as an XSSFWorkbook and wrapped in an SXSSFWorkbook with compressed temp files. Any
	 * other content, or an IOException while reading, raises ImportsException, and the prepared
	 * stream is closed by the try block.
	 */
	public ExcelExportWrapper(java.io.InputStream inp) {
		try (InputStream is = FileMagic.prepareToCheckMagic(inp)) {
			FileMagic fm = FileMagic.valueOf(is);
			switch (fm) {
			case OLE2:
				wb = new HSSFWorkbook(is);
				break;
			case OOXML:
				XSSFWorkbook xssfWorkbook = new XSSFWorkbook(is);
				wb = new SXSSFWorkbook(xssfWorkbook, ROW_KEEP_INMEMORY);
				((SXSSFWorkbook) wb).setCompressTempFiles(true);
				break;
			default:
				throw new ImportsException("Excel文件格式错误");
			}
		} catch (IOException e) {
			throw new ImportsException("Excel文件读取错误");
		}
		// init runs outside the try, so its own failures surface as init's ImportsException and
		// not as the read error.
		init(wb);
	}

	/**
	 * A null workbook leaves every field unset, because init skips it.
	 */
	public ExcelExportWrapper(Workbook wb) {
		init(wb);
	}

	/**
	 * Order matters: dataFormat and formatCache are filled before setDefaultCellStyle, whose cache
	 * warm-up looks up those formats. Any failure becomes an ImportsException.
	 */
	private void init(Workbook wb) {
		try {
			if (wb != null) {
				this.wb = wb;
				this.dataFormat = wb.createDataFormat();
				formatCache.put(DATE_TIME_FORMAT, dataFormat.getFormat(DATE_TIME_FORMAT));
				formatCache.put(DATE_FORMAT, dataFormat.getFormat(DATE_FORMAT));
				formatCache.put("@", dataFormat.getFormat("@"));
				CellStyle defaultStyle = wb.createCellStyle();
				defaultStyle.setVerticalAlignment(VerticalAlignment.CENTER);
				defaultStyle.setWrapText(true);
				setDefaultCellStyle(defaultStyle);
				setDataFormat(Date.class.getName(), DATE_TIME_FORMAT);
				setDataFormat(CharSequence.class.getName(), "@");
			}

		} catch (Exception e) {
			throw new ImportsException("创建excel失败,请检查文件格式和内容。");
		}

	}

	public Workbook getWorkbook() {
		return wb;
	}

	public Sheet buildSheet(String sheetName) {
		return buildSheet(sheetName, DEFAULT_COLUMN_WIDTH);
	}

	/**
	 * Blank names get a random UUID. Names over 31 characters, Excel's limit, are cut to 28
	 * characters plus "...": a 36-character UUID becomes its first 28 characters and "...", 31 in
	 * all.
	 */
	public Sheet buildSheet(String sheetName, int defaultColumnWidth) {
		if (StringUtils.isBlank(sheetName)) {
			sheetName = UUID.randomUUID().toString();
		}
		sheetName = sheetName.replaceAll("", "");
		sheetName = (sheetName.length() > 31) ? sheetName.substring(0, 28) + "..." : sheetName;
		Sheet sheet = this.getWorkbook().createSheet(sheetName);
		sheet.setDefaultColumnWidth(defaultColumnWidth);
		return sheet;
	}

	/**
	 * Returns null when no sheet has that name.
	 */
	public Sheet getSheet(String name) {
		Validate.notBlank(name, "", new Object[] {});
		return this.getWorkbook().getSheet(name);
	}

	public Sheet getSheet(int sheetIndex) {
		// A negative index fails Validate with IllegalArgumentException; an index past the last
		// sheet is left to the workbook to reject.
		Validate.isTrue(sheetIndex > -1, "", new Object[] {});
		return getWorkbook().getSheetAt(sheetIndex);
	}

	/**
	 * Writes the values into row 0 from column 0 with the default style and type-based formats.
	 */
	public void paint(Sheet sheet, Object[] list) {
		this.paint(sheet, 0, 0, list, null, null);
	}

	public void paint(Sheet sheet, Object[] list, CellStyle cellstyle) {
		this.paint(sheet, 0, 0, list, cellstyle, null);
	}

	public void paint(Sheet sheet, int rowIndex, int columnIndex, Object[] list) {
		this.paint(sheet, rowIndex, columnIndex, list, null, null);
	}

	public void paint(int sheetIndex, int rowIndex, int columnIndex, Object[] list) {
		this.paint(getSheet(sheetIndex), rowIndex, columnIndex, list, null, null);
	}

	/**
	 * @param sheet
	 * @param rowIndex
	 * @param columnIndex
	 * @param list
	 * @param cellstyle 单独为每个格子设置样式,如果为null,使用默认样式
	 */
	public void paint(Sheet sheet, int rowIndex, int columnIndex, Object[] list, CellStyle cellstyle) {
		this.paint(sheet, rowIndex, columnIndex, list, cellstyle, null);
	}

	public void paint(Sheet sheet, int rowIndex, int columnIndex, Object[] list, CellStyle cellstyle, String[] formats) {

		// The row is fetched or created before the empty check, so a null or empty list still
		// leaves an empty row in the sheet.
		Row row = sheet.getRow(rowIndex);
		if (row == null) {
			row = sheet.createRow(rowIndex);
		}
		if (list == null || list.length == 0) {
			return;
		}
		// Value i goes to column columnIndex + i and reuses an existing cell; for example,
		// columnIndex 2 with three values fills columns 2, 3 and 4. formats[i] applies only when
		// present and non-blank, otherwise the value's type picks the format.
		for (int i = 0; i < list.length; i++) {
			Object v = list[i];
			Cell cell = row.getCell(i + columnIndex);
			if (cell == null) {
				cell = row.createCell(i + columnIndex);
			}
			paintCell(cell, v, cellstyle, formats != null && formats.length > i && StringUtils.isNotBlank(formats[i]) ? formats[i] : "");
		}
	}

	/**
	 * Format precedence: an explicit non-blank format first, then the Date mapping, then the
	 * CharSequence mapping. Other types and null keep the base style, which is the given style or
	 * the default.
	 */
	public void paintCell(Cell cell, Object val, CellStyle cellstyle, String format) {
		CellStyle deCellStyle = cellstyle;
		if (deCellStyle == null) {
			deCellStyle = defaultCellStyle;
		}
		if (val != null) {
			if (StringUtils.isNotBlank(format)) {
				deCellStyle = this.getFormatCellStyle(deCellStyle, format);
			} else if (Date.class.isAssignableFrom(val.getClass())) {
				deCellStyle = this.getFormatCellStyle(deCellStyle, dataFormatCache.get(Date.class.getName()));
			} else if (CharSequence.class.isAssignableFrom(val.getClass())) {
				deCellStyle = this.getFormatCellStyle(deCellStyle, dataFormatCache.get(CharSequence.class.getName()));
			}
		}
		cell.setCellStyle(deCellStyle);
		fillCellValue(cell, val);
	}

	/**
	 * Returns the cached derived style for this base style and format, building it on first use; a
	 * blank format returns the base unchanged.
	 */
	private CellStyle getFormatCellStyle(CellStyle cellstyle, String format) {
		CellStyle deCellStyle = cellstyle;
		if (StringUtils.isNotBlank(format)) {
			String key = StringUtils.join(new String[] { deCellStyle.toString(), "_", format });
			if (cellStyleCache.containsKey(key)) {
				deCellStyle = cellStyleCache.get(key);
			} else {
				deCellStyle = buildFormtCellStyle(deCellStyle, format);
				cellStyleCache.put(key, deCellStyle);
			}
		}

		return deCellStyle;
	}

	/**
	 * Resolves the format index, caching new indexes, then clones the base into a fresh workbook
	 * style that carries that format. An index of 0 returns the base itself, so no new style is
	 * created.
	 */
	private CellStyle buildFormtCellStyle(CellStyle copy, String format) {
		CellStyle style = copy;
		short formatIndex = 0;
		if (formatCache.containsKey(format)) {
			formatIndex = formatCache.get(format);
		} else {
			formatIndex = dataFormat.getFormat(format);
			formatCache.put(format, formatIndex);
		}
		if (formatIndex != 0) {
			style = wb.createCellStyle();
			style.cloneStyleFrom(copy);
			style.setDataFormat(formatIndex);
		}
		return style;
	}

	/**
	 * Applies one style to every cell of the inclusive rectangle. Each row and cell must already
	 * exist, or Validate.notNull throws with its coordinates, so paint the values first.
	 */
	public void paintStyle(Sheet sheet, CellRegion region, CellStyle cellstyle) {
		if (region == null || sheet == null || cellstyle == null) {
			return;
		}
		for (int i = region.getFirstRow(); i <= region.getFootRow(); i++) {
			Row row = sheet.getRow(i);
			Validate.notNull(row, String.format("行%d不存在，无法绘制样式。", i), new Object[] {});
			for (int j = region.getFirstCol(); j <= region.getFootCol(); j++) {
				Cell cell = row.getCell(j);
				Validate.notNull(cell, String.format("单元格(%d,%d)不存在，无法绘制样式。", i, j), new Object[] {});
				cell.setCellStyle(cellstyle);
			}
		}
	}

	/**
	 * Merges each region as an inclusive row and column range; the list itself must not be null.
	 */
	public void mergeRegion(List<CellRegion> list, Sheet sheet) {
		if (!list.isEmpty()) {
			for (CellRegion cellRegion : list) {
				sheet.addMergedRegion(new CellRangeAddress(cellRegion.getFirstRow(), cellRegion.getFootRow(), cellRegion.getFirstCol(), cellRegion.getFootCol()));
			}
		}
	}

	public void mergeRegion(CellRegion cellRegion, Sheet sheet) {
		sheet.addMergedRegion(new CellRangeAddress(cellRegion.getFirstRow(), cellRegion.getFootRow(), cellRegion.getFirstCol(), cellRegion.getFootCol()));
	}

	public void export(OutputStream os) {
		try {
			// Widths are applied here because until now they exist only in columnWidth.
			exportBeforeHandle();
			wb = this.getWorkbook();
			try {
				wb.write(os);
			} finally {
				// Runs even when writing fails, so the streaming workbook's temporary files are
				// always released.
				if(wb instanceof SXSSFWorkbook){
					((SXSSFWorkbook) wb).dispose();
				}
			}
		} catch (IOException e) {
			throw new ImportsException("");
		}

	}

	/**
	 * Sets the typed value and measures its width as the UTF-8 byte length of its text, so a CJK
	 * character counts 3 and a digit counts 1. Dates and nulls keep the default 20, and formulas
	 * record 0, which never widens a column. An encoding failure writes an empty string instead.
	 * Every path ends in setMaxWidth.
	 */
	private void fillCellValue(Cell cell, Object o) {
		int length = this.DEFAULT_COLUMN_WIDTH;
		try {
			if (o != null) {
				if (o instanceof Integer) {
					cell.setCellValue(Integer.parseInt(String.valueOf(o)));
					length = o.toString().getBytes(DEFAULT_CHARACTER).length;
				} else if (o instanceof Float) {
					cell.setCellValue(Float.parseFloat(String.valueOf(o)));
					length = o.toString().getBytes(DEFAULT_CHARACTER).length;
				} else if (o instanceof Double) {
					cell.setCellValue(Double.parseDouble(String.valueOf(o)));
					length = o.toString().getBytes(DEFAULT_CHARACTER).length;
				} else if (o instanceof Long) {
					cell.setCellValue(Long.parseLong(String.valueOf(o)));
					length = o.toString().getBytes(DEFAULT_CHARACTER).length;
				} else if (o instanceof Short) {
					cell.setCellValue(Short.parseShort(String.valueOf(o)));
					length = o.toString().getBytes(DEFAULT_CHARACTER).length;
				} else if (o instanceof Boolean) {
					cell.setCellValue(Boolean.parseBoolean(String.valueOf(o)));
					length = o.toString().getBytes(DEFAULT_CHARACTER).length;
				} else if (o instanceof RichTextString) {
					cell.setCellValue((RichTextString) o);
					length = ((RichTextString) o).getString().getBytes(DEFAULT_CHARACTER).length;
				} else if (Date.class.isAssignableFrom(o.getClass())) {
					cell.setCellValue((Date) o);
				} else if (o instanceof ExcelFormula) {
					cell.setCellFormula(((ExcelFormula) o).getFormula());
					length = 0;
				} else if (o instanceof BigDecimal) {
					// Stored as a double, so digits beyond double precision do not reach the cell.
					cell.setCellValue(((BigDecimal) o).doubleValue());
					length = o.toString().getBytes(DEFAULT_CHARACTER).length;
				} else {
					cell.setCellValue(o.toString());
					length = o.toString().getBytes(DEFAULT_CHARACTER).length;
				}
			} else {
				cell.setCellValue("");
			}
		} catch (UnsupportedEncodingException e) {
			LOGGER.error(e.getMessage(), e);
			cell.setCellValue("");
		}
		setMaxWidth(cell.getSheet(), cell.getColumnIndex(), length);
	}

	public CellStyle getDefaultCellStyle() {
		return defaultCellStyle;
	}

	public boolean isAutoColumnWidth() {
		return autoColumnWidth;
	}

	public void setAutoColumnWidth(boolean autoColumnWidth) {
		this.autoColumnWidth = autoColumnWidth;
	}

	/**
	 * Keeps the maximum length seen for column i of this sheet: the first value sets it, and later
	 * values replace it only when larger.
	 */
	private void setMaxWidth(Sheet sheet, int i, int length) {

		if (!isAutoColumnWidth()) {
			return;
		}

		Map<Integer, Integer> rowWidth = columnWidth.get(sheet);
		if (rowWidth == null) {
			rowWidth = new HashMap<Integer, Integer>(20);
			columnWidth.put(sheet, rowWidth);
		}

		Integer width = rowWidth.get(i);
		if (width != null) {
			if (length > width) {
				rowWidth.put(i, length);
			}
		} else {
			rowWidth.put(i, length);
		}

	}

	/**
	 * 导出前按之前记录的宽度统一设置各列列宽
	 * 
	 */
	private void exportBeforeHandle() {
		if (!isAutoColumnWidth()) {
			return;
		}
		Map<Integer, Integer> rowWidth = null;

		for (Map.Entry<Sheet, Map<Integer, Integer>> e : columnWidth.entrySet()) {
			Sheet sheet = e.getKey();
			rowWidth = e.getValue();
			if (rowWidth == null || rowWidth.isEmpty()) {
				continue;
			}
			for (Map.Entry<Integer, Integer> row : rowWidth.entrySet()) {
				// Width in characters is (length*7+5)/7+1 in integer arithmetic, capped at 255,
				// then multiplied by 256 because setColumnWidth takes 1/256ths of a character. For
				// example, length 10 gives 75/7 = 10, plus 1 = 11, so 2816; a column recorded at
				// 20 gives 21, so 5376.
				int deswidth = ((row.getValue() * 7 + 5) / 7 + 1);
				sheet.setColumnWidth(row.getKey(), (deswidth > 255 ? 255 : deswidth) * 256);
			}

		}
	}

	/**
	 * Returns the zero-based index of the last row, not a row count.
	 */
	public Integer getSheetMaxRowNum(Sheet sheet) {
		return sheet.getLastRowNum();
	}

	/**
	 * Maps a class name to the format paintCell uses for values of that type. Only the Date and
	 * CharSequence names are consulted, and a change applies to later paints.
	 */
	public void setDataFormat(String name, String format) {
		this.dataFormatCache.put(name, format);
	}

	/**
	 * Pre-builds and caches the date-time and date variants of the new default style, so the first
	 * date cells reuse them.
	 */
	public void setDefaultCellStyle(CellStyle cellStyle) {
		this.defaultCellStyle = cellStyle;
		getFormatCellStyle(cellStyle, DATE_TIME_FORMAT);
		getFormatCellStyle(cellStyle, DATE_FORMAT);
	}

}
