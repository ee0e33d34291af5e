/*
 * Contract for the import work itself. Each method takes the import-box record, a process typed on
 * Object for both its input and output, the project name and a context map. checkProcess and
 * importProcess are separate entry points for checking and importing. asyncImport is a third entry
 * point that runs the import asynchronously.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FormDetailsImportBoxProcess;

import java.util.Map;

public interface FormDetailsImportBoxTaskService {

    public void importProcess(FormDetailsImportBoxEntity formDetailsImportBoxEntity, FormDetailsImportBoxProcess<Object,Object> importBoxProcess, String projectName, Map<String,Object> cxt);

    public void checkProcess(FormDetailsImportBoxEntity formDetailsImportBoxEntity, FormDetailsImportBoxProcess<Object,Object> importBoxProcess, String projectName, Map<String,Object> cxt);

    /**
     * 异步执行
     * @param formDetailsImportBoxEntity
     * @param importBoxProcess
     * @param projectName
     * @param cxt
     */
    public void asyncImport(FormDetailsImportBoxEntity formDetailsImportBoxEntity, FormDetailsImportBoxProcess<Object,Object> importBoxProcess, String projectName, Map<String,Object> cxt);
}
