/*
 * Picks an Excel reader from the stream's leading bytes and wraps it in an ExcelImportWrapper.
 * Callers call create, may call setDomReader, and then call builder. OLE2 content maps to XLS and
 * OOXML to XLSX. With the DOM flag set, the DOM reader handles either type; otherwise XLS gets the
 * old event reader and XLSX gets the new one, which also receives the file.
 */
package com.torvevio.platform.kuiper.starter.common.excel;

import com.torvevio.platform.imports.local.enums.ExcelTypeEnum;
import com.torvevio.platform.imports.local.excel.reader.IExcelReader;
import com.torvevio.platform.imports.local.excel.reader.impl.DomExcelReader;
import com.torvevio.platform.imports.local.excel.reader.impl.NewExcelEventReader;
import com.torvevio.platform.kuiper.starter.common.excel.exception.ExcelMigrateException;
import com.torvevio.platform.kuiper.starter.common.excel.reader.impl.OldExcelEventReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.Validate;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * description:Excel导入包装类的构造类，按文件头选择xls或xlsx的读取器
 */
public class ExcelImportWrapperBuilder {
    public static final Logger LOGGER = LoggerFactory.getLogger(ExcelImportWrapperBuilder.class);
    private File fileName;
    private InputStream input;

    /**
     * False by default, which selects the event readers.
     */
    private boolean isDomReader = false;

    public static ExcelImportWrapperBuilder create(InputStream input, File fileName) {
        return new ExcelImportWrapperBuilder(input, fileName);
    }

    private ExcelImportWrapperBuilder(InputStream input, File fileName) {
        this.input = input;
        this.fileName = fileName;
    }

    public ExcelImportWrapperBuilder setDomReader(boolean isDomReader) {
        this.isDomReader = isDomReader;
        return this;
    }

    public ExcelImportWrapper builder() {
        Validate.notNull(input, "输入流不能为空");
        // The prepared stream lets the header be checked without losing bytes the reader needs.
        // Try-with-resources closes it when builder returns, so each reader must finish with the
        // stream during construction.
        try (InputStream is = FileMagic.prepareToCheckMagic(input)) {
            ExcelTypeEnum excelTypeEnum;
            switch (FileMagic.valueOf(is)) {
                case OLE2:
                    excelTypeEnum = ExcelTypeEnum.XLS;
                    break;
                case OOXML:
                    excelTypeEnum = ExcelTypeEnum.XLSX;
                    break;
                // Any other signature is rejected before a reader is made.
                default:
                    throw new ExcelMigrateException("excel格式解析错误");
            }
            IExcelReader excelReader;
            if (isDomReader) {
                excelReader = new DomExcelReader(excelTypeEnum, is);
            } else if (excelTypeEnum == ExcelTypeEnum.XLS) {
                excelReader = new OldExcelEventReader(is);
            } else {
                excelReader = new NewExcelEventReader(is, fileName);
            }
            return new ExcelImportWrapper(excelReader);
        } catch (IOException | SAXException | OpenXML4JException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ExcelMigrateException("excel文件读取错误，请检查");
        }
    }
}
