/*
 * Maps one data export run to a row of engine_export: its type, business code, field and parameter
 * text, start and end times, result code, executor, tenant, file names, local path and error text.
 * Each field maps to one column whose columnDefinition gives a MySQL-style type and a column
 * comment. The @SaturnColumn description repeats that text. The class extends UuidEntity and adds
 * nothing beyond plain getters and setters, so no value is checked, defaulted or derived here.
 */
package com.torvevio.platform.imports.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 一次数据导出的执行记录，按执行人区分，删除为软删除（isDelete）
 */
@Entity
@Table(name = "engine_export")
@ApiModel(value = "ExportEntity", description = "数据导出记录")
public class ExportEntity extends UuidEntity {

    /**
     * Kept fixed so that serialized instances stay compatible while the class shape does not
     * change; change it only on a deliberate incompatible change.
     */
    private static final long serialVersionUID = 4587391730648195623L;

    /**
     * Boxed Integer, so an unset type is written as NULL rather than 0, and this class accepts any
     * number, not only the codes named in the annotation.
     */
    @ApiModelProperty(name = "exportType", value = "导出类型，1：同步，2：异步")
    @Column(name = "export_type", columnDefinition = "int(11) COMMENT '导出类型，1：同步，2：异步'")
    @SaturnColumn(description = "导出类型，1：同步，2：异步")
    private Integer exportType;

    /**
     * This is the only column here mapped with nullable = false, so each stored export is expected
     * to carry a code, while every other column may stay empty.
     */
    @ApiModelProperty(name = "code", value = "导出处理业务编码")
    @Column(name = "code", nullable = false, columnDefinition = "varchar(255) COMMENT '导出处理业务编码'")
    @SaturnColumn(description = "导出处理业务编码")
    private String code;

    /**
     * Mapped to text rather than varchar(255), like exportParam and errorMsg, so long field and
     * parameter descriptions are not held to the 255-character width of the string columns.
     */
    @ApiModelProperty(name = "exportField", value = "导出数据字段信息")
    @Column(name = "export_field", columnDefinition = "text COMMENT '导出数据字段信息'")
    @SaturnColumn(description = "导出数据字段信息")
    private String exportField;

    @ApiModelProperty(name = "exportParam", value = "导出数据参数信息")
    @Column(name = "export_param", columnDefinition = "text COMMENT '导出数据参数信息'")
    @SaturnColumn(description = "导出数据参数信息")
    private String exportParam;

    /**
     * Start and end are separate columns. Nothing in this class sets them, or keeps the end time
     * after the start time.
     */
    @ApiModelProperty(name = "executeStartTime", value = "执行开始时间")
    @Column(name = "execute_start_time", columnDefinition = "datetime COMMENT '执行开始时间'")
    @SaturnColumn(description = "执行开始时间")
    private Date executeStartTime;

    @ApiModelProperty(name = "executeEndTime", value = "执行结束时间")
    @Column(name = "execute_end_time", columnDefinition = "datetime COMMENT '执行结束时间'")
    @SaturnColumn(description = "执行结束时间")
    private Date executeEndTime;

    /**
     * Null until a caller sets it. The annotation text lists the intended codes, but the setter
     * takes any Integer.
     */
    @ApiModelProperty(name = "executeResult", value = "执行结果，0：取消，1：执行中，2：成功，3：失败")
    @Column(name = "execute_result", columnDefinition = "int(11) COMMENT '执行结果，0：取消，1：执行中，2：成功，3：失败'")
    @SaturnColumn(description = "执行结果，0：取消，1：执行中，2：成功，3：失败")
    private Integer executeResult;

    @ApiModelProperty(name = "executor", value = "任务执行人")
    @Column(name = "executor", columnDefinition = "varchar(255) COMMENT '任务执行人'")
    @SaturnColumn(description = "任务执行人")
    private String executor;

    /**
     * A Boolean that may be null, so a query or check for deleted rows has to decide how null is
     * treated, separately from false.
     */
    @ApiModelProperty(name = "isDelete", value = "是否删除")
    @Column(name = "is_delete", columnDefinition = "bit(1) COMMENT '是否删除'")
    @SaturnColumn(description = "是否删除")
    private Boolean isDelete;

    @ApiModelProperty(name = "tenantCode", value = "租户编码")
    @Column(name = "tenant_code", columnDefinition = "varchar(255) COMMENT '租户编码'")
    @SaturnColumn(description = "租户编码")
    private String tenantCode;

    @ApiModelProperty(name = "fileName", value = "导出文件名字")
    @Column(name = "file_name", columnDefinition = "varchar(255) COMMENT '导出文件名字'")
    @SaturnColumn(description = "导出文件名字")
    private String fileName;

    /**
     * Declared varchar(255), as fileName and downloadFileName are, so a longer path or name does
     * not fit the column.
     */
    @ApiModelProperty(name = "relativeLocal", value = "文件在本地存储路径")
    @Column(name = "relative_local", columnDefinition = "varchar(255) COMMENT '文件在本地存储路径'")
    @SaturnColumn(description = "文件在本地存储路径")
    private String relativeLocal;

    @ApiModelProperty(name = "downloadFileName", value = "下载文件名")
    @Column(name = "download_file_name", columnDefinition = "varchar(255) COMMENT '下载文件名'")
    @SaturnColumn(description = "下载文件名")
    private String downloadFileName;

    @ApiModelProperty(name = "errorMsg", value = "错误信息")
    @Column(name = "error_msg", columnDefinition = "text COMMENT '错误信息'")
    @SaturnColumn(description = "错误信息")
    private String errorMsg;

    public Integer getExportType() {
        return exportType;
    }

    public void setExportType(Integer exportType) {
        this.exportType = exportType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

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

    public Date getExecuteStartTime() {
        return executeStartTime;
    }

    public void setExecuteStartTime(Date executeStartTime) {
        this.executeStartTime = executeStartTime;
    }

    public Date getExecuteEndTime() {
        return executeEndTime;
    }

    public void setExecuteEndTime(Date executeEndTime) {
        this.executeEndTime = executeEndTime;
    }

    public Integer getExecuteResult() {
        return executeResult;
    }

    public void setExecuteResult(Integer executeResult) {
        this.executeResult = executeResult;
    }

    public String getExecutor() {
        return executor;
    }

    public void setExecutor(String executor) {
        this.executor = executor;
    }

    /**
     * Named getDelete and setDelete rather than after the field, so anything that works by
     * JavaBeans property names sees a property called delete, not isDelete.
     */
    public Boolean getDelete() {
        return isDelete;
    }

    public void setDelete(Boolean isDelete) {
        this.isDelete = isDelete;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getRelativeLocal() {
        return relativeLocal;
    }

    public void setRelativeLocal(String relativeLocal) {
        this.relativeLocal = relativeLocal;
    }

    public String getDownloadFileName() {
        return downloadFileName;
    }

    public void setDownloadFileName(String downloadFileName) {
        this.downloadFileName = downloadFileName;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
