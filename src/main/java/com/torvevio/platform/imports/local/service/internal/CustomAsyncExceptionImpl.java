/*
 * Handles exceptions that escape asynchronous methods. Each ImportsException marks the matching
 * import or export record as failed, storing executeResult 3 and the exception message.
 * ImportsException carries the record id and a type: 1 selects an import record and 2 an export
 * record. Any other throwable is only logged. Both repositories are supplied through the
 * constructor.
 */
package com.torvevio.platform.imports.local.service.internal;

import com.torvevio.platform.imports.local.entity.ExportEntity;
import com.torvevio.platform.imports.local.entity.ImportEntity;
import com.torvevio.platform.imports.local.exception.ImportsException;
import com.torvevio.platform.imports.local.repository.ExportRepository;
import com.torvevio.platform.imports.local.repository.ImportRepository;

import java.lang.reflect.Method;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.util.StringUtils;

/**
 * 自定义异步异常处理
 *
 */
public class CustomAsyncExceptionImpl implements AsyncUncaughtExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomAsyncExceptionImpl.class);

    private ImportRepository importRepository;

    private ExportRepository exportRepository;

    public CustomAsyncExceptionImpl(ImportRepository importRepository, ExportRepository exportRepository) {
        this.importRepository = importRepository;
        this.exportRepository = exportRepository;
    }

    /**
     * 异步异常统一处理
     *
     * @param ex     异常
     * @param method 方法
     * @param params 参数
     */
    @Override
    public void handleUncaughtException(Throwable ex, Method method, Object... params) {
        // Only ImportsException says which record was involved. Any other throwable is logged with
        // its stack trace and leaves all records untouched.
        if (ex instanceof ImportsException) {
            ImportsException e = (ImportsException) ex;
            String id = e.getId();
            switch (e.getType()) {
                case 1: {
                    failImportRecord(id, e.getMessage());
                    break;
                }
                case 2: {
                    failExportRecord(id, e.getMessage());
                    break;
                }
                // For an unknown type, no record is changed and only a warning is written.
                default: {
                    LOGGER.warn("错误的异常导入导出错误类型:【{}】,请检查", e.getType());
                    break;
                }
            }
        } else {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * 导入记录失败
     *
     * @param id     导入记录id
     * @param errMsg 错误信息
     */
    private void failImportRecord(String id, String errMsg) {
        // A null or empty id is logged and ignored, and so is an id that matches no row.
        if (StringUtils.isEmpty(id)) {
            LOGGER.error("导入记录号为空");
            return;
        }
        Optional<ImportEntity> op = importRepository.findById(id);
        ImportEntity current = op.orElse(null);
        if (current == null) {
            LOGGER.error("导入记录号【{}】数据异常", id);
            return;
        }
        // Only a record still at 1, the value set when it was created, is rewritten to 3. A record
        // that has already moved on keeps its result and message, for example an export set to 0
        // by cancel.
        if (current.getExecuteResult() == 1) {
            current.setExecuteResult(3);
            current.setErrorMsg(errMsg);
            importRepository.saveAndFlush(current);
        }
    }

    /**
     * 导出记录失败
     *
     * @param id     导出记录id
     * @param errMsg 错误信息
     */
    private void failExportRecord(String id, String errMsg) {
        if (StringUtils.isEmpty(id)) {
            LOGGER.error("导出记录号为空");
            return;
        }
        Optional<ExportEntity> op = exportRepository.findById(id);
        ExportEntity current = op.orElse(null);
        if (current == null) {
            LOGGER.error("导出记录号【{}】数据异常", id);
            return;
        }
        // Export records follow the same rule as failImportRecord: only a record still at 1 is
        // changed.
        if (current.getExecuteResult() == 1) {
            current.setExecuteResult(3);
            current.setErrorMsg(errMsg);
            exportRepository.saveAndFlush(current);
        }
    }
}
