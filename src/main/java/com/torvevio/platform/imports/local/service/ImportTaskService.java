package com.torvevio.platform.imports.local.service;

import com.torvevio.platform.imports.local.entity.ImportEntity;
import com.torvevio.platform.imports.local.instances.ImportAsyncProcess;
import com.torvevio.platform.imports.local.instances.ImportSyncProcess;

import java.util.Map;

/**
 * Same contract as ExportTaskService, for imports: the entity is already persisted, account names
 * the executor, and extendParams carries the caller's parameters to the process.
 */
public interface ImportTaskService {
    /**
     * 异步导入任务
     *
     * @param importAsync  异步导入异步执行工具
     * @param entity       import记录实体
     * @param account      执行者
     * @param extendParams 扩展参数
     */
    void importAsyncProcess(ImportEntity entity, ImportAsyncProcess importAsync, String account, Map<String, Object> extendParams);

    /**
     * 同步导入任务
     *
     * @param importSync   同步导入执行工具
     * @param entity       import记录实体
     * @param account      执行者
     * @param extendParams 扩展参数
     */
    void importSyncProcess(ImportEntity entity, ImportSyncProcess importSync, String account, Map<String, Object> extendParams);
}
