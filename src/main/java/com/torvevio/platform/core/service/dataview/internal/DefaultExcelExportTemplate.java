/*
 * Gives list exports a fixed Chinese file name and ignores the execution parameters passed in.
 */
package com.torvevio.platform.core.service.dataview.internal;

import com.torvevio.platform.core.service.dataview.ExcelExportTemplate;
import com.torvevio.platform.core.service.dataview.model.ExecuteParamModel;

public class DefaultExcelExportTemplate implements ExcelExportTemplate {
	@Override
	public String fileName(ExecuteParamModel executeParam) {
		return "列表导出";
	}
}
