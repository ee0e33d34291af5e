/*
 * Holds the request parameters for a data export: two optional strings describing the export
 * fields and query parameters, and the business code that selects the export handling.
 */
package com.torvevio.platform.imports.local.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

/**
 * 数据导出传入参数dto数据
 *
 */
@ApiModel("数据导入参数")
public class ExportDto {

    /**
     * 导出数据字段信息
     */
    @ApiParam(required = false, name = "exportField", value = "导出数据字段信息")
    private String exportField;
    
    /**
     * 导出数据参数信息
     */
    @ApiParam(required = false, name = "exportParam", value = "导出数据参数信息")
    private String exportParam;
    
    /**
     * 业务编码，用于区分本次的导入是哪里
     */
    @ApiParam(required = true, name = "code", value = "用于处理本次xls/xlsx业务数据导入所使用的完成导入处理业务编码")
    private String code;
    
    /**
     * Plain accessors with no parsing or checks; code is marked required only in the API
     * documentation and is not enforced here.
     */
    public String getExportField() {
        return exportField;
    }
    public void setExportField(String exportField) {
        this.exportField = exportField;
    }
    public String getExportParam() {
        return exportParam;
    }
    public void setExportParam(String exportParam) {
        this.exportParam = exportParam;
    }
    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }

}
