/*
 * Declares the two import steps for form-details rows read from an Excel workbook: validate builds
 * a set of entities, and execute then processes that set.
 */
package com.torvevio.platform.kuiper.starter.service.instances.imports;

import com.torvevio.platform.kuiper.entity.FormInstanceUuidEntity;

import java.util.Map;
import java.util.Set;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public interface FromDetailsImportProcess<T extends FormInstanceUuidEntity> {
    Set<T> validate(XSSFWorkbook currentWorkbook, Map<String, Object> fieldMap, String templateCode, String templateVersion);

    void execute(Set<T> excelResutList, Map<String, Object> fieldMap);
}
