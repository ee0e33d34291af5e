package com.torvevio.platform.imports.local.service;

import com.torvevio.platform.imports.local.entity.ExportEntity;
import com.torvevio.platform.imports.local.instances.ExportAsyncProcess;
import com.torvevio.platform.imports.local.instances.ExportSyncProcess;

import java.util.Map;

/**
 * Both methods receive a record already saved with an id and start result 1. account is the
 * executor resolved by the caller, and extendParams carries the caller's parameters.
 */
public interface ExportTaskService {
    /**
     * 异步导出任务
     *
     * @param entity       export记录实体
     * @param exportAsync  异步导出异步执行工具
     * @param account      执行者
     * @param extendParams 扩展参数
     */
    void exportAsyncProcess(ExportEntity entity, ExportAsyncProcess exportAsync, String account, Map<String, Object> extendParams);

    /**
     * 同步导出任务
     *
     * @param entity       export记录实体
     * @param exportSync   同步导出执行工具
     * @param account      执行者
     * @param extendParams 扩展参数
     */
    void exportSyncProcess(ExportEntity entity, ExportSyncProcess exportSync, String account, Map<String, Object> extendParams);
}
