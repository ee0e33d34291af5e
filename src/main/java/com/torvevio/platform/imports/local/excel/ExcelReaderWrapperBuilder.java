/*
 * Detects from its leading bytes whether an input stream holds an OLE2 (.xls) or an OOXML (.xlsx)
 * workbook. It then builds the matching IExcelReader and wraps it in an ExcelReaderWrapper.
 * Callers call create, optionally call setDomReader, then call builder. The DOM reader takes both
 * formats, while the default event path picks OldExcelEventReader or NewExcelEventReader by
 * format. I/O and parse failures are logged and rethrown as ImportsException.
 */
package com.torvevio.platform.imports.local.excel;

import com.torvevio.platform.imports.local.enums.ExcelTypeEnum;
import com.torvevio.platform.imports.local.excel.reader.IExcelReader;
import com.torvevio.platform.imports.local.excel.reader.impl.DomExcelReader;
import com.torvevio.platform.imports.local.excel.reader.impl.NewExcelEventReader;
import com.torvevio.platform.imports.local.excel.reader.impl.OldExcelEventReader;
import com.torvevio.platform.imports.local.exception.ImportsException;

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
 * description:构造类
 */
public class ExcelReaderWrapperBuilder {
    public static final Logger LOGGER = LoggerFactory.getLogger(ExcelReaderWrapperBuilder.class);
    private File fileName;
    private ExcelTypeEnum excelTypeEnum;
    private InputStream input;

    /**
     * False by default, so the event readers are used unless setDomReader(true) is called before
     * builder.
     */
    private boolean isDomReader = false;

    public static ExcelReaderWrapperBuilder create(InputStream input, File fileName) {
        return new ExcelReaderWrapperBuilder(input, fileName);
    }

    private ExcelReaderWrapperBuilder(InputStream input, File fileName) {
        this.input = input;
        this.fileName = fileName;
    }

    public ExcelReaderWrapperBuilder setDomReader(boolean isDomReader) {
        this.isDomReader = isDomReader;
        return this;
    }

    public ExcelReaderWrapper builder() {
        Validate.notNull(input, "输入流不能为空");
        // prepareToCheckMagic makes the stream support mark and reset, so the header can be peeked
        // without being consumed. The try block closes the stream when builder returns, even on
        // success, so readers must take what they need from it during construction.
        try (InputStream is = FileMagic.prepareToCheckMagic(input)) {
            FileMagic fileMagic = FileMagic.valueOf(is);
            switch (fileMagic) {
                case OLE2:
                    excelTypeEnum = ExcelTypeEnum.XLS;
                    break;
                case OOXML:
                    excelTypeEnum = ExcelTypeEnum.XLSX;
                    break;
                default:
                    // Any other signature, such as plain text, stops here; the try block still
                    // closes the stream.
                    throw new ImportsException("excel格式解析错误");
            }
            IExcelReader excelReader = null;
            if (isDomReader) {
                excelReader = new DomExcelReader(excelTypeEnum, is);
            } else {
                switch (excelTypeEnum) {
                    case XLS:
                        excelReader = new OldExcelEventReader(is);
                        break;
                    case XLSX:
                        // Only the XLSX event reader receives fileName.
                        excelReader = new NewExcelEventReader(is, fileName);
                        break;
                    default:
                        break;
                }
            }
            return new ExcelReaderWrapper(excelReader);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ImportsException("excel文件读取错误，请检查", e);
        } catch (SAXException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ImportsException("excel文件格式读取错误，请检查", e);
        } catch (OpenXML4JException e) {
            LOGGER.error(e.getMessage(), e);
            throw new ImportsException("excel文件格式读取错误，请检查", e);
        }
    }
}
