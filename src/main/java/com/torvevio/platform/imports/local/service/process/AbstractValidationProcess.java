/*
 * Reads an uploaded Excel file into a list of row objects for validation subclasses. handlExcel
 * fetches the file bytes through the file service and writes them to a temporary file under the
 * configured root. It then reads one sheet row by row and always deletes the temporary file
 * afterwards. Subclasses pick the row type through getValidationBean: with null, each row is built
 * from the raw cell values, otherwise the bean's NebulaExcelImport annotation sets the sheet,
 * start row and column range.
 */
package com.torvevio.platform.imports.local.service.process;

import com.torvevio.platform.common.util.FileUtils;
import com.torvevio.platform.imports.local.annotations.NebulaExcelImport;
import com.torvevio.platform.imports.local.dto.ImportDto;
import com.torvevio.platform.imports.local.enums.ExcelTypeEnum;
import com.torvevio.platform.imports.local.excel.ExcelReaderWrapper;
import com.torvevio.platform.imports.local.excel.ExcelReaderWrapperBuilder;
import com.torvevio.platform.imports.local.excel.ExcelUtils;
import com.torvevio.platform.imports.local.excel.IRecordInterceptor;
import com.torvevio.platform.imports.local.exception.ImportsException;
import com.torvevio.platform.imports.local.instances.ValidationProcess;
import com.torvevio.platform.venus.common.service.file.FileHandleService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.google.common.collect.Lists;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractValidationProcess implements ValidationProcess {
    @Autowired
    private FileHandleService venusFileService;
    @Value("${venus.fileRoot}")
    private String fileRoot;


    public Object handlExcel(ImportDto importDto) {
        //1、读取excel文件流
        byte[] fileByte = venusFileService.findContentByFilePathAndFileRename(importDto.getRelativePath(), importDto.getFileName());
        // A missing or empty file is rejected here, before any temporary file exists, so this path
        // leaves nothing to clean up.
        Validate.isTrue(fileByte != null && fileByte.length > 0, "文件路径或者文件名错误！");

        File tmpFile = null;
        try {
            // The temporary file is always written with the XLSX type value, and a failure while
            // writing it is rethrown as ImportsException.
            tmpFile = FileUtils.writeLocalFile(fileByte, fileRoot, ExcelTypeEnum.XLSX.getValue());
        } catch (RuntimeException re) {
            throw new ImportsException("创建本地临时文件错误", re);
        }
        //3、获取自定义bean
        Class<?> excelBean = getValidationBean();
        final int startRow;
        final int startColumn;
        int endColumn;
        final int sheetIndex;
        NebulaExcelImport nebulaExcelImport = null;
        if (excelBean != null) {
            nebulaExcelImport = excelBean.getAnnotation(NebulaExcelImport.class);
            startRow = nebulaExcelImport.startRow();
            startColumn = nebulaExcelImport.startColumn();
            endColumn = nebulaExcelImport.endColumn();
            sheetIndex = nebulaExcelImport.sheetIndex();
            // An end column at or below the start column counts as unset, and the bean's declared
            // field count is used instead; for example, startColumn 0 and endColumn 0 on a bean
            // with 5 declared fields gives endColumn 5.
            if (endColumn <= startColumn) {
                endColumn = excelBean.getDeclaredFields().length;
            }
        } else {
            // Without a bean, the sheet index, start row, start column and end column are all 0.
            startRow = 0;
            startColumn = 0;
            endColumn = 0;
            sheetIndex = 0;
        }
        final List<Object> data = Lists.newArrayList();
        // Try-with-resources closes the byte stream, and the finally block deletes the temporary
        // file whether reading succeeds or throws.
        try (InputStream is = new ByteArrayInputStream(fileByte)) {
            ExcelReaderWrapper excelReaderWrapper = ExcelReaderWrapperBuilder
                    .create(is, tmpFile)
                    .setDomReader(false)
                    .builder();
            excelReaderWrapper.readSheet(
                    sheetIndex, startRow, startColumn, endColumn, new IRecordInterceptor<Object[]>() {
                        @Override
                        public void handle(Object[] objects, int row) {
                            Object o = null;
                            if (excelBean != null) {
                                try {
                                    // A reflection failure while filling the bean aborts the whole
                                    // read, so rows already collected are not returned.
                                    o = ExcelUtils.setValue(excelBean, objects);
                                } catch (InstantiationException | IllegalAccessException e) {
                                    throw new ImportsException("写入对象数据错误，请联系系统管理员", e);
                                }
                            } else {
                                o = ExcelUtils.setValue(objects);
                            }
                            data.add(o);
                        }
                    });
        } catch (IOException e) {
            throw new ImportsException("读取本地临时文件错误", e);
        } finally {
            org.apache.commons.io.FileUtils.deleteQuietly(tmpFile);
        }
        // Rows keep the order in which the reader passed them to handle.
        return data;
    }
}
