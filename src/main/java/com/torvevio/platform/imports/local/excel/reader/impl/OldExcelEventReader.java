/*
 * Reads a legacy binary Excel workbook with the Apache POI event API and turns each worksheet row
 * into an Object[] handed to an IRecordInterceptor. The constructor buffers the whole input into a
 * byte array. Because of that, each readSheet or readRow call can re-parse the workbook from the
 * start through reset. reset stores the read window, builds a new POIFS file system and streams
 * every record into processRecord. processRecord turns cell records into strings, converts them to
 * column types where it can, gathers them in tempRowdata and emits the row when the
 * last-cell-of-row marker arrives. In row-list mode, an ImportsException with message 搜索完毕 stops
 * parsing once every listed row is found, and reset swallows it.
 */
package com.torvevio.platform.imports.local.excel.reader.impl;

import com.torvevio.platform.imports.local.excel.ExcelUtils;
import com.torvevio.platform.imports.local.excel.IRecordInterceptor;
import com.torvevio.platform.imports.local.excel.reader.IExcelReader;
import com.torvevio.platform.imports.local.exception.ImportsException;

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
 * 旧版excel事件读取工具
 *
 */
public class OldExcelEventReader implements HSSFListener, IExcelReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(OldExcelEventReader.class);

    private POIFSFileSystem fs;

    private boolean outputFormulaValues = true;

    private SSTRecord sstRecord;

    private FormatTrackingHSSFListener formatListener;

    /**
     * Excel中的所有sheet，按sheet页在excel中的顺序保存
     *
     */
    private List<BoundSheetRecord> boundSheetRecords = new ArrayList<BoundSheetRecord>();

    private boolean outputNextStringRecord;

    private IRecordInterceptor<Object[]> recordInterceptor = null;

    private List<Object> tempRowdata = new ArrayList<>();

    private int rowIndex = 0;

    private int columnIndex = 0;

    private int rowBeginIndex = 0;

    private int columnBeginIndex = 0;

    private int minColumn = 0;

    private int[] rowIndexs;

    private Class<?>[] columnClasss;

    private Integer sheetIndex;

    private int currentSheetIndex = -1;

    private HSSFEventFactory factory;

    private HSSFRequest request;

    private byte[] data;


    {
        factory = new HSSFEventFactory();
    }

    /**
     * Creates a new excel event reader for the given {@link InputStream}
     *
     * @param is the {@link InputStream}
     * @throws IOException
     */
    public OldExcelEventReader(InputStream is) throws IOException {
        //ByteArrayInputStream复用
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The stream is read to its end and kept in memory; this constructor never closes it.
        byte[] buffer = new byte[4096];
        int read = 0;
        while ((read = is.read(buffer)) != -1) {
            baos.write(buffer, 0, read);
        }
        data = baos.toByteArray();
        // FormatTrackingHSSFListener records the number formats that formatNumberDateCell needs.
        // MissingRecordAwareHSSFListener adds MissingCellDummyRecord and LastCellOfRowDummyRecord
        // markers before it passes records on to this object.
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
        // This stays null for records that carry no cell value, and only a non-null value is added
        // to the current row.
        String thisStr = null;
        switch (record.getSid()) {
            case BoundSheetRecord.sid:
                // Sheet entries arrive in the workbook globals and are kept in file order.
                boundSheetRecords.add((BoundSheetRecord) record);
                break;
            case BOFRecord.sid:
                // Only worksheet BOFs are counted, so the first worksheet moves the counter from
                // -1 to 0; other BOF types leave it unchanged.
                if (((BOFRecord) record).getType() == BOFRecord.TYPE_WORKSHEET) {
                    currentSheetIndex++;
                }
                break;
            case SSTRecord.sid:
                // The shared string table is kept for later LabelSSTRecord lookups.
                sstRecord = (SSTRecord) record;
                break;
            case BlankRecord.sid:
                thisStr = "";
                break;
            case BoolErrRecord.sid:
                thisStr = "";
                break;
            case FormulaRecord.sid:
                FormulaRecord frec = (FormulaRecord) record;
                if (outputFormulaValues) {
                    // A NaN cached value is taken as a string result whose text comes in the next
                    // StringRecord, so the flag holds output until that record arrives.
                    if (Double.isNaN(frec.getValue())) {
                        outputNextStringRecord = true;
                    } else {
                        thisStr = formatListener.formatNumberDateCell(frec);
                    }
                } else {
                    thisStr = "function";
                }
                break;
            case StringRecord.sid:
                if (outputNextStringRecord) {
                    // String for formula
                    StringRecord srec = (StringRecord) record;
                    thisStr = srec.getString();
                    // Clearing the flag makes any later StringRecord that does not follow a
                    // formula be ignored.
                    outputNextStringRecord = false;
                }
                break;
            case LabelRecord.sid:
                LabelRecord lrec = (LabelRecord) record;
                thisStr = lrec.getValue();
                break;
            case LabelSSTRecord.sid:
                LabelSSTRecord lsrec = (LabelSSTRecord) record;
                // If no shared string table has been seen, the label falls back to an empty
                // string.
                if (sstRecord == null) {
                    thisStr = "";
                } else {
                    thisStr = sstRecord.getString(lsrec.getSSTIndex()).toString();
                }
                break;
            case NumberRecord.sid:
                NumberRecord numrec = (NumberRecord) record;
                thisStr = formatListener.formatNumberDateCell(numrec);
                break;
            default:
                break;
        }

        // 取指定sheet对应的数据
        if (sheetIndex != null && sheetIndex >= 0 && !sheetIndex.equals(currentSheetIndex)) {
            return;
        }
        if (record instanceof CellValueRecordInterface) {
            CellValueRecordInterface rcRecord = (CellValueRecordInterface) record;
            rowIndex = rcRecord.getRow();
            columnIndex = rcRecord.getColumn();
        }
        // A gap inside a row becomes an empty string, so later values keep their column positions.
        if (record instanceof MissingCellDummyRecord) {
            columnIndex = ((MissingCellDummyRecord) record).getColumn();
            thisStr = "";
        }

        // Cells left of columnBeginIndex are dropped. Cells past columnEndIndex are still added
        // here and are cut off at the end of the row.
        if (thisStr != null && columnIndex >= columnBeginIndex) {
            // Conversion applies only when classs has exactly one entry per read column, and the
            // type is looked up by the column's offset from columnBeginIndex. A failed conversion is logged and the
            // raw string is kept.
            if (thisStr != null && columnClasss != null && columnClasss.length == minColumn && columnIndex - columnBeginIndex < minColumn
                    && columnClasss[columnIndex - columnBeginIndex] != null) {
                try {
                    // Conversion runs only when the target type cannot hold a String, so String or
                    // Object columns keep the raw text.
                    if (!columnClasss[columnIndex - columnBeginIndex].isAssignableFrom(thisStr.getClass())) {
                        tempRowdata.add(ExcelUtils.convert(thisStr, columnClasss[columnIndex - columnBeginIndex]));
                    } else {
                        tempRowdata.add(thisStr);
                    }
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    tempRowdata.add(thisStr);
                }
            } else {
                tempRowdata.add(thisStr);
            }
        }

        if (record instanceof LastCellOfRowDummyRecord) {
            rowIndex = ((LastCellOfRowDummyRecord) record).getRow();
            Object[] r = tempRowdata.toArray();
            // Short rows are padded with null and long rows are truncated. For example, columns 2
            // to 4 give minColumn 3, and a row with values only in columns 2 and 3 becomes [a, b,
            // null].
            if (r.length != minColumn) {
                r = Arrays.copyOf(r, minColumn);
            }
            if (rowIndexs != null) {
                if (ArrayUtils.contains(rowIndexs, rowIndex)) {
                    // The interceptor receives a 1-based row number, so row index 0 is reported as
                    // 1.
                    recordInterceptor.handle(r, rowIndex + 1);
                    //移除已搜索完的行
                    rowIndexs = ArrayUtils.removeElement(rowIndexs, rowIndex);
                }
                //自动停止
                if (rowIndexs.length == 0) {
                    // The exception leaves POI's event loop, and reset recognises it by its
                    // message.
                    throw new ImportsException("搜索完毕");
                }
            } else {
                // Range mode emits every completed row at or after rowBeginIndex.
                if (rowIndex >= rowBeginIndex) {
                    recordInterceptor.handle(r, rowIndex + 1);
                }
            }
            // The buffer is cleared so the next row starts empty.
            tempRowdata.clear();
        }
    }

    @Override
    public void readSheet(Integer sheetIndex, int rowBeginIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {
        // Range read with no row list.
        reset(sheetIndex, rowBeginIndex, columnBeginIndex, columnEndIndex, null, classs, interceptor);
    }

    @Override
    public void readSheet(Integer sheetIndex, int columnBeginIndex, int columnEndIndex, int[] rowIndexs, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {
        // Row-list read; rowBeginIndex is 0 because only rowIndexs selects rows.
        reset(sheetIndex, 0, columnBeginIndex, columnEndIndex, rowIndexs, classs, interceptor);
    }

    @Override
    public Object[] readRow(Integer sheetIndex, int rowIndex, int columnBeginIndex, int columnEndIndex, Class<?>[] classs) throws UnsupportedOperationException {
        List<Object[]> list = new ArrayList<>();
        // A single row is read through row-list mode with a one-element array and an interceptor
        // that collects the row.
        reset(sheetIndex, 0, columnBeginIndex, columnEndIndex, new int[]{rowIndex}, classs, new IRecordInterceptor<Object[]>() {
            @Override
            public void handle(Object[] t, int rowIndex) {
                list.add(t);
            }
        });
        // Returns null when the row never reached its end marker, such as a row that is not in the
        // chosen sheet.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 重置
     *
     * @param sheetIndex       sheet索引
     * @param rowBeginIndex    起始行索引
     * @param columnBeginIndex 起始列索引
     * @param columnEndIndex   结束列索引
     * @param rowIndexs        指定读取的行索引
     * @param classs           数值类型
     * @param interceptor      拦截器
     */
    private void reset(Integer sheetIndex, int rowBeginIndex, int columnBeginIndex, int columnEndIndex, int[] rowIndexs, Class<?>[] classs, IRecordInterceptor<Object[]> interceptor) {
        // Validate.notNull throws NullPointerException with this message when the interceptor is
        // null.
        Validate.notNull(interceptor, "excel处理拦截器为空,请检查！");

        // 配置
        this.rowBeginIndex = rowBeginIndex;
        this.columnBeginIndex = columnBeginIndex;
        recordInterceptor = interceptor;
        columnClasss = classs;
        // The column range is inclusive, so columns 0 to 4 give 5.
        minColumn = columnEndIndex - columnBeginIndex + 1;
        this.sheetIndex = sheetIndex;
        this.rowIndexs = rowIndexs;

        // 初始化
        rowIndex = 0;
        columnIndex = 0;
        tempRowdata.clear();
        // The same instance serves repeated reads, so parsing state is reset before each pass.
        boundSheetRecords.clear();
        currentSheetIndex = -1;
        // create a new org.apache.poi.poifs.filesystem.Filesystem
        try {
            // A new file system is built over the buffered bytes on each read.
            fs = new POIFSFileSystem(new ByteArrayInputStream(data));
        } catch (IOException e) {
            throw new ImportsException(e.getMessage(), e);
        }
        try {
            // process our events based on the document input stream
            factory.processWorkbookEvents(request, fs);
        } catch (ImportsException e) {
            // The 搜索完毕 stop signal is expected and not logged. Any other ImportsException,
            // including one thrown by the interceptor, is logged and rethrown.
            if (!"搜索完毕".equals(e.getMessage())) {
                LOGGER.error(e.getMessage(), e);
                throw e;
            }
        } catch (IOException e) {
            // I/O failures during parsing are wrapped in the unchecked ImportsException.
            throw new ImportsException(e.getMessage(), e);
        }

    }
}
