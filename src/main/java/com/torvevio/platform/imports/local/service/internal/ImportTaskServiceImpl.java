/*
 * Runs an Excel import for a stored import record, either on the "importsExecutor" pool or on the
 * caller's thread. Both paths read the bean class's NebulaExcelImport settings, load the uploaded
 * bytes, and copy them to a temporary .xlsx file under fileRoot. Each sheet row then goes to an
 * interceptor that first re-reads the record and stops once its result is no longer 1. The async
 * path hands each row bean to the process as it arrives; the sync path collects all beans and
 * hands over the list once. Both end by deleting the temporary file and writing counts and a
 * result through complateRecord.
 */
package com.torvevio.platform.imports.local.service.internal;

import com.torvevio.platform.common.util.FileUtils;
import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.platform.imports.local.annotations.NebulaExcelImport;
import com.torvevio.platform.imports.local.entity.ImportEntity;
import com.torvevio.platform.imports.local.enums.ExcelTypeEnum;
import com.torvevio.platform.imports.local.excel.ExcelReaderWrapper;
import com.torvevio.platform.imports.local.excel.ExcelReaderWrapperBuilder;
import com.torvevio.platform.imports.local.excel.ExcelUtils;
import com.torvevio.platform.imports.local.excel.IRecordInterceptor;
import com.torvevio.platform.imports.local.exception.ImportsException;
import com.torvevio.platform.imports.local.instances.ImportAsyncProcess;
import com.torvevio.platform.imports.local.instances.ImportSyncProcess;
import com.torvevio.platform.imports.local.repository.ImportRepository;
import com.torvevio.platform.imports.local.service.ImportTaskService;
import com.torvevio.platform.venus.common.service.file.FileHandleService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.Transactional;

import com.google.common.collect.Lists;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * <p>
 * ImportTask 接口服务实现类
 * </p>
 *
 */
@Service("ImportTaskServiceImpl")
public class ImportTaskServiceImpl implements ImportTaskService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImportTaskServiceImpl.class);

    @Autowired
    private ImportRepository importRepository;

    @Autowired
    private FileHandleService venusFileService;
    
    /**
     * Directory where the uploaded bytes are copied as a temporary .xlsx file for the reader; the
     * copy is deleted in the finally block of each import.
     */
    @Value("${venus.fileRoot}")
    private String fileRoot;

    /**
     * 完成导入记录
     * entity               导入记录实体
     * successNum           成功记录数
     * failedNum            失败记录数
     * totalNum             总记录数
     *
     * @return
     */
    @Transactional(rollbackOn = Exception.class)
    ImportEntity complateRecord(ImportEntity entity, int successNum, int failedNum, int totalNum) {
        // Stamps the end time and counts, then picks the result from the record as stored now
        // rather than from the passed entity, so a pause written elsewhere is kept; a record that
        // cannot be found is treated as still running (1).
        Validate.notNull(entity, "导入记录不能为空");
        entity.setExecuteEndTime(new Date());
        entity.setSuccessNum(successNum);
        // The failed count is derived whenever the three counts disagree, and the import methods
        // below never increment failedNum, so it is rebuilt here. Example: success 3, failed 0,
        // total 5 gives failed 2 and, with a stored result of 1, a result of 3.
        if (successNum + failedNum != totalNum) {
            failedNum = totalNum - successNum;
        }
        entity.setFailedNum(failedNum);
        entity.setTotalNum(totalNum);
        // A result of 2 means no failed rows, including an empty sheet (0/0/0). A result of 3
        // means at least one row failed. A record paused while running (its stored result is no
        // longer 1) keeps its stored result.
        Integer storedResult = importRepository.findById(entity.getId()).map(ImportEntity::getExecuteResult).orElse(1);
        if (storedResult.intValue() != 1) {
            entity.setExecuteResult(storedResult);
        } else if (failedNum == 0) {
            entity.setExecuteResult(2);
        } else {
            entity.setExecuteResult(3);
        }
        return importRepository.saveAndFlush(entity);
    }


    /**
     * 完成导入记录校验
     *
     * @param entity
     * @return
     */
    @Transactional(rollbackOn = Exception.class)
    ImportEntity complateCheck(ImportEntity entity) {
        // Sets result 5 and an end time; the counts are left as they were.
        Validate.notNull(entity, "导入记录不能为空");
        entity.setExecuteEndTime(new Date());
        entity.setExecuteResult(5);
        return importRepository.saveAndFlush(entity);
    }

    /**
     * 导入记录标记为失败
     *
     * @param entity
     * @return
     */
    @Transactional(rollbackOn = Exception.class)
    ImportEntity faild(ImportEntity entity) {
        // Sets result 0 and an end time, leaving the counts as they were.
        Validate.notNull(entity, "导入记录不能为空");
        entity.setExecuteEndTime(new Date());
        entity.setExecuteResult(0);
        return importRepository.saveAndFlush(entity);
    }

    /**
     * 校验导入状态
     *
     * @param id
     * @return
     */
    private ImportEntity checkImportStatus(String id) {
        // Validate throws NullPointerException for a null id and IllegalArgumentException for a
        // blank one; a missing record ends in NullPointerException from the notNull check below.
        // This runs once per row, so each row costs one repository lookup.
        Validate.notBlank(id, "导入记录id不能为空");
        Optional<ImportEntity> op = importRepository.findById(id);
        ImportEntity entity = op.orElse(null);
        Validate.notNull(entity, "导入数据记录错误");
        return entity;
    }

    /**
     * Runs on the "importsExecutor" pool, so the caller returns before reading starts and
     * exceptions thrown here do not reach it. The tenant app is set from params "_appCode" for
     * this worker thread and cleared in the outer finally, so the pooled thread does not carry it
     * into its next task.
     */
    @Async("importsExecutor")
    @Override
    public void importAsyncProcess(ImportEntity entity, ImportAsyncProcess process, String account,
                                   Map<String, Object> params) {
    	TenantContextHolder.setApp(params.get("_appCode").toString());
        try {
        LOGGER.info("异步执行导入");

        AtomicInteger startRow = new AtomicInteger(0);
        AtomicInteger startColumn = new AtomicInteger(0);
        AtomicInteger endColumn = new AtomicInteger(0);
        AtomicInteger sheetIndex = new AtomicInteger(0);

        Class<?> excelBean = process.getImportBean();
        NebulaExcelImport nebulaExcelImport = null;
        if (excelBean != null) {
            nebulaExcelImport = excelBean.getAnnotation(NebulaExcelImport.class);
        }
        // A missing bean class or a bean class without the annotation fails here, before the file
        // is read and before any record update.
        if (nebulaExcelImport == null) {
            throw new ImportsException("excel导入bean未配置NebulaExcelExport注解", entity.getId(), ImportsException.IMPORT_TYPE);
        }
        // Adding to zero copies the annotation values; these four values become the reader's sheet
        // index, first row and column range.
        startRow.addAndGet(nebulaExcelImport.startRow());
        startColumn.addAndGet(nebulaExcelImport.startColumn());
        endColumn.addAndGet(nebulaExcelImport.endColumn());
        sheetIndex.addAndGet(nebulaExcelImport.sheetIndex());

        // The counters are AtomicInteger because the anonymous interceptor updates them and can
        // only capture effectively final locals.
        AtomicInteger totalNum = new AtomicInteger(0);
        AtomicInteger successNum = new AtomicInteger(0);
        AtomicInteger failedNum = new AtomicInteger(0);

        // 最大字段数作为默认止表格列
        if (endColumn.intValue() <= startColumn.intValue()) {
            // Example: startColumn 0 and endColumn 0 on a bean that declares 6 fields give
            // endColumn 6. The count includes every declared field whatever its modifiers, and
            // startColumn is not added to it.
            endColumn = new AtomicInteger(excelBean.getDeclaredFields().length);
        }

        // Loads the uploaded content by the record's relative path and stored file name. Null or
        // empty content stops the import before a temporary file exists.
        byte[] fileByte = venusFileService.findContentByFilePathAndFileRename(entity.getRelativeLocal(), entity.getFileName());

        if (fileByte == null || fileByte.length <= 0) {
            throw new ImportsException("导入文件为空!", entity.getId(), ImportsException.IMPORT_TYPE);
        }

        File tmpFile = null;
        try {
            // The reader is built from both the in-memory stream and this temporary copy. A
            // RuntimeException here is rewrapped, and because it is thrown before the try below,
            // complateRecord is not reached and the record is left unchanged.
            tmpFile = FileUtils.writeLocalFile(fileByte, fileRoot, ExcelTypeEnum.XLSX.getValue());
        } catch (RuntimeException e) {
            throw new ImportsException("生成临时文件错误", entity.getId(), ImportsException.IMPORT_TYPE);
        }

        try (
                InputStream is = new ByteArrayInputStream(fileByte);
        ) {
            ExcelReaderWrapper excelImportWrapper = ExcelReaderWrapperBuilder.create(is, tmpFile).setDomReader(false).builder();
            excelImportWrapper.readSheet(sheetIndex.intValue(), startRow.intValue(), startColumn.intValue(), endColumn.intValue(), new IRecordInterceptor<Object[]>() {
                @Override
                @Transactional(rollbackOn = Exception.class)
                public void handle(Object[] values, int row) {
                    // 先检查当前导入状态，如果不符要求，将退出
                    ImportEntity status = checkImportStatus(entity.getId());
                    // Any result other than 1 means the record was paused or ended elsewhere.
                    // Throwing leaves handle and reaches the outer catch, and complateRecord then
                    // keeps that stored result.
                    if (status.getExecuteResult().intValue() != 1) {
                        LOGGER.info(String.format("导入进程被暂停，导入ID：%s", entity.getId()));
                        throw new ImportsException(String.format("导入进程被暂停，导入ID：%s", entity.getId()), entity.getId(), ImportsException.IMPORT_TYPE);
                    }
                    try {
                        Object bean = null;
                        if (excelBean != null) {
                            bean = ExcelUtils.setValue(excelBean, values);
                        } else {
                            bean = ExcelUtils.setValue(values);
                        }
                        // The process receives one bean per row together with the caller's params;
                        // a row counts as a success only once dataHandle returns.
                        process.dataHandle(bean, params);
                        successNum.getAndIncrement();
                    } catch (Exception e) {
                        // 单个bean处理异常 导入失败
                        throw new ImportsException(e.getMessage(), entity.getId(), ImportsException.IMPORT_TYPE);
                    } finally {
                        LOGGER.info("完成单条记录处理完成");
                        // Counted in finally, so the total includes the row that threw. Example:
                        // rows 1 and 2 succeed and row 3 fails in dataHandle, giving success 2 and
                        // total 3, from which complateRecord derives failed 1 and result 3.
                        totalNum.getAndIncrement();
                    }
                }
            });
        } catch (Exception exception) {
            // Every exception that reaches here, including per-row ImportsExceptions and the pause
            // signal, is logged and rewrapped with the record id.
            LOGGER.error(exception.getMessage(), exception);
            throw new ImportsException(exception.getMessage(), entity.getId(), ImportsException.IMPORT_TYPE);
        } finally {
            // 删除临时文件
            org.apache.commons.io.FileUtils.deleteQuietly(tmpFile);
            // This runs in finally, so the record gets an end time and counts even when reading
            // stopped early. Example: a pause after 2 good rows records success 2, total 2 and
            // keeps the paused result.
            complateRecord(entity, successNum.intValue(), failedNum.intValue(), totalNum.intValue());
        }
        LOGGER.info("导入工作完成");
        } finally {
            TenantContextHolder.clean();
        }
    }

    /**
     * Runs on the caller's thread with no tenant setup. Rows are only converted to beans while the
     * sheet is read; the process sees nothing until the whole sheet has been read, then gets the
     * full list in one dataHandle call.
     */
    @Override
    public void importSyncProcess(ImportEntity entity, ImportSyncProcess process, String account,
                                  Map<String, Object> params) {
        LOGGER.info("同步执行导入");

        AtomicInteger startRow = new AtomicInteger(0);
        AtomicInteger startColumn = new AtomicInteger(0);
        AtomicInteger endColumn = new AtomicInteger(0);
        AtomicInteger sheetIndex = new AtomicInteger(0);

        Class<?> excelBean = process.getImportBean();
        NebulaExcelImport nebulaExcelImport = null;
        if (excelBean != null) {
            nebulaExcelImport = excelBean.getAnnotation(NebulaExcelImport.class);
        }
        if (nebulaExcelImport == null) {
            throw new ImportsException("excel导入bean未配置NebulaExcelExport注解", entity.getId(), ImportsException.IMPORT_TYPE);
        }
        startRow.addAndGet(nebulaExcelImport.startRow());
        startColumn.addAndGet(nebulaExcelImport.startColumn());
        endColumn.addAndGet(nebulaExcelImport.endColumn());
        sheetIndex.addAndGet(nebulaExcelImport.sheetIndex());

        AtomicInteger totalNum = new AtomicInteger(0);
        AtomicInteger successNum = new AtomicInteger(0);
        AtomicInteger failedNum = new AtomicInteger(0);

        // 最大字段数作为默认止表格列
        if (endColumn.intValue() <= startColumn.intValue()) {
            // Same default as the async path: the bean's declared field count becomes the end
            // column.
            endColumn = new AtomicInteger(excelBean.getDeclaredFields().length);
        }

        byte[] fileByte = venusFileService.findContentByFilePathAndFileRename(entity.getRelativeLocal(), entity.getFileName());

        if (fileByte == null || fileByte.length <= 0) {
            throw new ImportsException("导入文件为空!", entity.getId(), ImportsException.IMPORT_TYPE);
        }

        File tmpFile = null;
        try {
            tmpFile = FileUtils.writeLocalFile(fileByte, fileRoot, ExcelTypeEnum.XLSX.getValue());
        } catch (RuntimeException e) {
            throw new ImportsException("生成临时文件错误", entity.getId(), ImportsException.IMPORT_TYPE);
        }

        // Holds every converted row bean in sheet order until the single dataHandle call after
        // reading.
        List<Object> data = Lists.newArrayList();

        try (
                InputStream is = new ByteArrayInputStream(fileByte);
        ) {
            ExcelReaderWrapper excelImportWrapper = ExcelReaderWrapperBuilder.create(is, tmpFile).setDomReader(false).builder();
            excelImportWrapper.readSheet(sheetIndex.intValue(), startRow.intValue(), startColumn.intValue(), endColumn.intValue(), new IRecordInterceptor<Object[]>() {
                @Override
                @Transactional(rollbackOn = Exception.class)
                public void handle(Object[] values, int row) {
                    // 先检查当前导入状态，如果不符要求，将退出
                    ImportEntity status = checkImportStatus(entity.getId());
                    if (status.getExecuteResult().intValue() != 1) {
                        LOGGER.info(String.format("导入进程被暂停，导入ID：%s", entity.getId()));
                        throw new ImportsException(String.format("导入进程被暂停，导入ID：%s", entity.getId()), entity.getId(), ImportsException.IMPORT_TYPE);
                    }
                    try {
                        Object bean = null;
                        if (excelBean != null) {
                            bean = ExcelUtils.setValue(excelBean, values);
                        } else {
                            bean = ExcelUtils.setValue(values);
                        }
                        // Here success only means the row converted to a bean; the process has not
                        // received any data yet.
                        data.add(bean);
                        successNum.getAndIncrement();
                    } catch (Exception e) {
                        // 单个bean处理异常 导入失败
                        throw new ImportsException(e.getMessage(), entity.getId(), ImportsException.IMPORT_TYPE);
                    } finally {
                        LOGGER.info("完成单条记录处理完成");
                        totalNum.getAndIncrement();
                    }
                }
            });

            // Reached only if every row converted and the record stayed at result 1. A failure
            // here goes to the catch below, which discards all counted successes.
            process.dataHandle(data, params);
        } catch (Exception exception) {
            // Resetting success makes the recorded outcome all-or-nothing. With total 10,
            // complateRecord derives failed 10 and result 3, unless a pause left a different
            // stored result.
            successNum.set(0);
            LOGGER.error(exception.getMessage(), exception);
            throw new ImportsException(exception.getMessage(), entity.getId(), ImportsException.IMPORT_TYPE);
        } finally {
            // 删除临时文件
            org.apache.commons.io.FileUtils.deleteQuietly(tmpFile);
            complateRecord(entity, successNum.intValue(), failedNum.intValue(), totalNum.intValue());
        }
        LOGGER.info("同步导入工作完成");
    }

}
