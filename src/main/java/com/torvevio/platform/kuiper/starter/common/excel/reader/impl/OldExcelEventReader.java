/*
 * Reads legacy XLS files through the POI HSSF event stream, not an in-memory workbook. The
 * constructor buffers the whole input into a byte array and builds a request whose listener chain
 * feeds every record to processRecord. Each public read goes through reset, which stores the read
 * parameters in fields and replays the buffered bytes from the start. processRecord collects cell
 * texts into tempRowdata and, at each row end, hands the interceptor an array sized to the column
 * range. Row-list reads stop early by throwing an ExcelWraperException that reset swallows.
 * Because state lives in fields, an instance can run only one read at a time.
 */
package com.torvevio.platform.kuiper.starter.common.excel.reader.impl;

import com.torvevio.platform.imports.local.excel.IRecordInterceptor;
import com.torvevio.platform.imports.local.excel.reader.IExcelReader;
import com.torvevio.platform.kuiper.starter.common.excel.ExcelUtils;
import com.torvevio.platform.kuiper.starter.common.excel.exception.ExcelWraperException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.poi.hssf.eventusermodel.EventWorkbookBuilder;
import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 仅支持2003以下的excel
 *
 */
public class OldExcelEventReader implements HSSFListener, IExcelReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(OldExcelEventReader.class);

    /**
     * Rebuilt from data on every reset, so each read parses the file afresh.
     */
    private POIFSFileSystem fs;

    /**
     * Assigned only here, so the constructor always registers formatListener directly.
     */
    private boolean outputFormulaValues = true;
    /**
     * The shared string table; LabelSST records are resolved against it, and it yields "" if no
     * table has been seen yet.
     */
    private SSTRecord sstRecord;
    /**
     * Besides forwarding records, it tracks number formats so formatNumberDateCell can render
     * numbers and dates as displayed text.
     */
    private FormatTrackingHSSFListener formatListener;

    /**
     * Filled during a pass and cleared in reset.
     */
    private List<BoundSheetRecord> boundSheetRecords = new ArrayList<BoundSheetRecord>();

    // 当前解析到的 sheet 索引
    private int currentSheetIndex = -1;

    /**
     * Set when a formula's numeric value is NaN, meaning its string result arrives in the
     * following StringRecord.
     */
    private boolean outputNextStringRecord;

    // 读取完一行的数据拦截器
    private IRecordInterceptor<Object[]> recordInterceptor = null;

    // 用于存放 每一行的数据
    private List<Object> tempRowdata = new ArrayList<Object>();

    // 当前读取位置的 行索引
    private int rowIndex = 0;

    // 当前读取位置的 列索引
    private int columnIndex = 0;

    // 读取的行开始索引
    private int rowBeginIndex = 0;

    // 读取的列开始索引
    private int columnBeginIndex = 0;

    // 结束列-开始列+1
    private int minColumn = 0;

    // 指定的行索引
    private int[] rowIndexs;

    // 每列存放的数据类型
    private Class<?>[] columnClasss;

    // 指定sheet索引
    private Integer sheetIndex;

    private HSSFEventFactory factory = new HSSFEventFactory();

    private HSSFRequest request;

    /**
     * The entire file is kept in memory so it can be replayed once per read call.
     */
    private byte[] data;

    public OldExcelEventReader(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read = 0;
        while ((read = is.read(buffer)) != -1) {
            baos.write(buffer, 0, read);
        }
        data = baos.toByteArray();

        // MissingRecordAwareHSSFListener inserts MissingCellDummyRecord and
        // LastCellOfRowDummyRecord, which processRecord relies on to fill gaps and detect row
        // ends.
        formatListener = new FormatTrackingHSSFListener(new MissingRecordAwareHSSFListener(this));

        request = new HSSFRequest();

        if (outputFormulaValues) {
            request.addListenerForAllRecords(formatListener);
        } else {
            EventWorkbookBuilder.SheetRecordCollectingListener workbookBuildingListener = new EventWorkbookBuilder.SheetRecordCollectingListener(
                    formatListener);
            request.addListenerForAllRecords(workbookBuildingListener);
        }
    }

    @Override
    public void processRecord(Record record) {
        // A null value means the record adds no cell to the current row.
        String thisStr = null;
        switch (record.getSid()) {
            case BOFRecord.sid:
                // Only worksheet BOFs count, so the first worksheet becomes 0, which matches the
                // zero-based sheetIndex.
                if (((BOFRecord) record).getType() == BOFRecord.TYPE_WORKSHEET) {
                    currentSheetIndex++;
                }
                break;
            case BoundSheetRecord.sid:
                boundSheetRecords.add((BoundSheetRecord) record);
                break;
            case SSTRecord.sid:
                sstRecord = (SSTRecord) record;
                break;
            case BlankRecord.sid:
                thisStr = "";
                break;
            case BoolErrRecord.sid:
                thisStr = "";
                break;
            case FormulaRecord.sid: { // 单元格为公式型
                FormulaRecord frec = (FormulaRecord) record;
                if (this.outputFormulaValues) {
                    if (Double.isNaN(frec.getValue())) {

                        // Formula result is a string
                        // This is stored in the next record
                        outputNextStringRecord = true;
                    } else {
                        // Numeric formula results are formatted through the cell's format, so they
                        // arrive as strings like any other value.
                        thisStr = formatListener.formatNumberDateCell(frec);
                    }
                } else {
                    thisStr = "function";
                }
                break;
            }

            // single string as the result of a formula
            case StringRecord.sid:
                if (outputNextStringRecord) {
                    StringRecord srec = (StringRecord) record;
                    thisStr = srec.getString();
                    outputNextStringRecord = false;
                }

                break;

            case LabelRecord.sid:
                LabelRecord lrec = (LabelRecord) record;

                thisStr = lrec.getValue();
                break;
            case LabelSSTRecord.sid:
                LabelSSTRecord lsrec = (LabelSSTRecord) record;

                if (sstRecord == null) {
                    thisStr = "";
                } else {
                    thisStr = sstRecord.getString(lsrec.getSSTIndex()).toString();
                }
                break;
            case NumberRecord.sid:
                NumberRecord numrec = (NumberRecord) record;

                // Numbers and dates become their formatted text, and typed columns are converted
                // later from that text.
                thisStr = formatListener.formatNumberDateCell(numrec);
                break;
            default:
                break;
        }

        // The switch must run before this filter so that BOF counting and SST capture still happen
        // in skipped sheets. A null or negative sheetIndex reads every sheet; for example, with
        // sheetIndex 1, records before the second worksheet's BOF are dropped.
        if ((this.sheetIndex != null) && (this.sheetIndex >= 0) && !this.sheetIndex.equals(currentSheetIndex)) {
            return;
        }

        // 记录当前单元格的行列位置
        if (record instanceof CellValueRecordInterface) {
            CellValueRecordInterface rcRecord = (CellValueRecordInterface) record;
            // Real cell records move the position here. Missing-cell and row-end markers set it
            // below; any other record keeps the row and column of the last cell.
            rowIndex = rcRecord.getRow();
            columnIndex = rcRecord.getColumn();

        }

        // 空值的操作
        if (record instanceof MissingCellDummyRecord) {
            // A missing cell takes the position of the gap and contributes an empty string, so
            // later columns keep their offsets.
            columnIndex = ((MissingCellDummyRecord) record).getColumn();
            thisStr = "";
        }

        // Only a lower column bound is applied here; extra trailing columns are trimmed by copyOf
        // at row end. For example, with begin 1, end 3 and cells in columns 0..5, five values are
        // collected and only columns 1..3 are kept.
        if (thisStr != null && columnIndex >= this.columnBeginIndex) {

            // 类型数组按读取范围内的列偏移对应
            int classIndex = columnIndex - this.columnBeginIndex;
            if (thisStr != null && this.columnClasss != null && this.columnClasss.length == this.minColumn
                    && classIndex < this.columnClasss.length && this.columnClasss[classIndex] != null) {
                try {
                    // thisStr is a String, so String columns keep the text as is; on a conversion
                    // failure the error is logged and the raw text is stored.
                    if (!this.columnClasss[classIndex].isAssignableFrom(thisStr.getClass())) {
                        tempRowdata.add(ExcelUtils.convert(thisStr, this.columnClasss[classIndex]));
                    } else
                        tempRowdata.add(thisStr);
                } catch (Exception e) { // 无法转换时就以原数据类型进行保存
                    LOGGER.error(e.getMessage(), e);
                    tempRowdata.add(thisStr);
                }
            } else
                tempRowdata.add(thisStr);
        }

        // 行结束时的操作
        if (record instanceof LastCellOfRowDummyRecord) {
            rowIndex = ((LastCellOfRowDummyRecord) record).getRow();
            Object[] r = tempRowdata.toArray();

            // Short rows are padded with nulls and long ones truncated; for example, 2 values for
            // a 3-column range gives a third null.
            if (r.length != this.minColumn) {
                r = Arrays.copyOf(r, this.minColumn);
            }

            if (rowIndexs != null) { // 当指定了读取那些行的时候

                // Matching uses the zero-based index while the handler receives rowIndex + 1;
                // removeElement drops one occurrence, so a matched index is reported once per
                // occurrence.
                if (ArrayUtils.contains(rowIndexs, rowIndex)) {
                    recordInterceptor.handle(r, rowIndex + 1);
                    rowIndexs = ArrayUtils.removeElement(rowIndexs, rowIndex);
                }

                // Checked at every row end, so an empty rowIndexs array stops the pass at the
                // first row end without reporting anything.
                if (rowIndexs.length == 0) { // 已经查询完成
                    throw new ExcelWraperException("搜索完毕");
                }

            } else if (rowIndex >= this.rowBeginIndex) {
                recordInterceptor.handle(r, rowIndex + 1);
            }

            // Cleared after every row, whether or not it was reported, so values never carry over
            // into the next row.
            tempRowdata.clear();

        }

    }

    @Override
    public void readSheet(Integer sheetIndex, int rowBeginIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {

        this.reset(sheetIndex, rowBeginIndex, columnBeginIndex, columnEndIndex, null, classs, interceptor);
    }

    @Override
    public void readSheet(Integer sheetIndex, int columnBeginIndex, int columnEndIndex, int[] rowIndexs, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {
        // rowBeginIndex is passed as 0 because the row list alone decides which rows are reported.
        this.reset(sheetIndex, 0, columnBeginIndex, columnEndIndex, rowIndexs, classs, interceptor);
    }

    @Override
    public Object[] readRow(Integer sheetIndex, int rowIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs) throws UnsupportedOperationException {
        final List<Object[]> list = new ArrayList<>();
        // Reuses the row-list path with a single index and collects the result in a local list
        // instead of a caller interceptor.
        this.reset(sheetIndex, 0, columnBeginIndex, columnEndIndex, new int[]{rowIndex}, classs,
                new IRecordInterceptor<Object[]>() {
                    @Override
                    public void handle(Object[] t, int rowIndex) {
                        list.add(t);
                    }
                });
        // Returns null when no row end for that index was seen in the selected sheet.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 重置参数
     *
     * @param sheetIndex       sheet的索引
     * @param rowBeginIndex    读取的行开始索引
     * @param columnBeginIndex 读取的列开始索引
     * @param columnEndIndex   读取的列结束索引
     * @param rowIndexs        指定的行索引数组
     * @param classs           读取的对象的class对象
     * @param interceptor      excel 行数据处理拦截器
     */
    private void reset(Integer sheetIndex, int rowBeginIndex, int columnBeginIndex, int columnEndIndex, int[] rowIndexs, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {

        Validate.notNull(interceptor, "excel处理拦截器为空,请检查！", new Object[]{});

        this.rowBeginIndex = rowBeginIndex;
        this.columnBeginIndex = columnBeginIndex;
        this.recordInterceptor = interceptor;
        this.columnClasss = classs;
        // The expected row width; for example, columns 2..4 give 3.
        this.minColumn = columnEndIndex - columnBeginIndex + 1;
        this.sheetIndex = sheetIndex;
        this.rowIndexs = rowIndexs;
        this.rowIndex = 0;
        this.columnIndex = 0;
        // Reset to -1 so the first worksheet BOF of the new pass yields index 0 again.
        this.currentSheetIndex = -1;
        this.boundSheetRecords.clear();
        this.tempRowdata.clear();

        try {
            fs = new POIFSFileSystem(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw new ExcelWraperException("excel文件读取错误", e);
        }
        try {
            // Drives processRecord synchronously for every record until the stream ends or the
            // stop signal is thrown.
            factory.processWorkbookEvents(request, fs);
        } catch (ExcelWraperException e) {
            // "搜索完毕" is the early-stop signal, not an error. Any other ExcelWraperException is
            // logged and rethrown to the caller.
            if (!"搜索完毕".equals(e.getMessage())) {
                LOGGER.error(e.getMessage(), e);
                throw e;
            }
        } catch (IOException e) {
            // IOException during parsing is wrapped the same way as a failure to open the file
            // system.
            throw new ExcelWraperException("excel文件读取错误", e);
        }
    }

}
