/*
 * Declares one hook that derives an export file name from an execution parameter model.
 */
package com.torvevio.platform.core.service.dataview;

import com.torvevio.platform.core.service.dataview.model.ExecuteParamModel;

public interface ExcelExportTemplate {

    String fileName(ExecuteParamModel executeParam);

}
