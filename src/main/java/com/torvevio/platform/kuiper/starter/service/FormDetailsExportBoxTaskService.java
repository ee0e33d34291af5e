/*
 * Contract for running one export. It takes the export-box record, the process that supplies pages
 * of data, the project name and a context map.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.FormDetailsExportBoxEntity;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FormDetailsExportBoxProcess;

import java.util.Map;

public interface FormDetailsExportBoxTaskService {

    public  void exportProcess(FormDetailsExportBoxEntity formDetailsExportBoxVo, FormDetailsExportBoxProcess<?> exportBoxProcess, String projectName,Map<String,Object> cxt);
}
