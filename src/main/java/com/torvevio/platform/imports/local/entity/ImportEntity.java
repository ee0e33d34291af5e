/*
 * Maps one xls/xlsx import run to a row of engine_import. It holds the business code, tenant,
 * executor, timing and result code, and the original and renamed upload names with their local
 * path. It also keeps the import parameters and error text, the success, failure and total record
 * counts, and the name and path of a file for the rows that failed. Each field maps to one column
 * with a MySQL-style columnDefinition and comment. The class extends UuidEntity and, like the
 * export record, adds only plain getters and setters with no checks or defaults.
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
 * 一次xls/xlsx数据导入的执行记录，按执行人与租户区分，删除为软删除（isDelete）
 */
@Entity
@Table(name = "engine_import")
@ApiModel(value = "ImportEntity", description = "数据导入记录")
public class ImportEntity extends UuidEntity {

    /**
     * Kept fixed so that serialized instances stay compatible while the class shape does not
     * change.
     */
    private static final long serialVersionUID = -2360385720981326447L;

    /**
     * This is the only column here mapped with nullable = false, so each import record is expected
     * to carry the business code that picks its handling.
     */
    @ApiModelProperty(name = "code", value = "导入处理业务编码")
    @Column(name = "code", nullable = false, columnDefinition = "varchar(255) COMMENT '导入处理业务编码'")
    @SaturnColumn(description = "导入处理业务编码")
    private String code;

    @ApiModelProperty(name = "tenantCode", value = "租户编码")
    @Column(name = "tenant_code", columnDefinition = "varchar(255) COMMENT '租户编码'")
    @SaturnColumn(description = "租户编码")
    private String tenantCode;

    @ApiModelProperty(name = "executor", value = "任务执行人")
    @Column(name = "executor", columnDefinition = "varchar(255) COMMENT '任务执行人'")
    @SaturnColumn(description = "任务执行人")
    private String executor;

    /**
     * Start and end are set independently by callers, and nothing here orders them or fills them
     * in automatically.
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
     * Unlike the export result, this adds code 5 for a finished validation, so code that reads
     * both kinds of record cannot share one set of result values. Any Integer is accepted, and
     * null means not yet set.
     */
    @ApiModelProperty(name = "executeResult", value = "执行结果，0：取消，1：执行中，2：成功，3：失败，5：校验完成")
    @Column(name = "execute_result", columnDefinition = "int(11) COMMENT '执行结果，0：取消，1：执行中，2：成功，3：失败，5：校验完成'")
    @SaturnColumn(description = "执行结果，0：取消，1：执行中，2：成功，3：失败，5：校验完成")
    private Integer executeResult;

    /**
     * May be null as well as true or false, so any filter on deleted records must say how null is
     * treated.
     */
    @ApiModelProperty(name = "isDelete", value = "是否删除")
    @Column(name = "is_delete", columnDefinition = "bit(1) COMMENT '是否删除'")
    @SaturnColumn(description = "是否删除")
    private Boolean isDelete;

    /**
     * The upload's own name is kept apart from fileName, the renamed file on disk, so the name
     * shown to users and the stored name can differ.
     */
    @ApiModelProperty(name = "originalFileName", value = "上传文件原名")
    @Column(name = "original_file_name", columnDefinition = "varchar(255) COMMENT '上传文件原名'")
    @SaturnColumn(description = "上传文件原名")
    private String originalFileName;

    @ApiModelProperty(name = "fileName", value = "重命名后的文件名字")
    @Column(name = "file_name", columnDefinition = "varchar(255) COMMENT '重命名后的文件名字'")
    @SaturnColumn(description = "重命名后的文件名字")
    private String fileName;

    /**
     * ImportDto calls this value relativePath, so a copy that matches properties by name would not
     * carry it from the request to this field.
     */
    @ApiModelProperty(name = "relativeLocal", value = "文件在本地存储路径")
    @Column(name = "relative_local", columnDefinition = "varchar(255) COMMENT '文件在本地存储路径'")
    @SaturnColumn(description = "文件在本地存储路径")
    private String relativeLocal;

    /**
     * Mapped to text, like errorMsg, so long parameter strings are not cut to the 255-character
     * width of the varchar columns.
     */
    @ApiModelProperty(name = "params", value = "导入参数")
    @Column(name = "params", columnDefinition = "text COMMENT '导入参数'")
    @SaturnColumn(description = "导入参数")
    private String params;

    @ApiModelProperty(name = "errorMsg", value = "错误信息")
    @Column(name = "error_msg", columnDefinition = "text COMMENT '错误信息'")
    @SaturnColumn(description = "错误信息")
    private String errorMsg;

    /**
     * The three counters are separate nullable Integers, and nothing here keeps successNum plus
     * failedNum equal to totalNum. For example, 8 successes and 2 failures go with a total of 10,
     * but this class would store a total of 12 just as readily.
     */
    @ApiModelProperty(name = "successNum", value = "成功记录数")
    @Column(name = "success_num", columnDefinition = "int(11) COMMENT '成功记录数'")
    @SaturnColumn(description = "成功记录数")
    private Integer successNum;

    @ApiModelProperty(name = "failedNum", value = "失败记录数")
    @Column(name = "failed_num", columnDefinition = "int(11) COMMENT '失败记录数'")
    @SaturnColumn(description = "失败记录数")
    private Integer failedNum;

    @ApiModelProperty(name = "totalNum", value = "总记录数")
    @Column(name = "total_num", columnDefinition = "int(11) COMMENT '总记录数'")
    @SaturnColumn(description = "总记录数")
    private Integer totalNum;

    /**
     * Paired with tempFileName to locate the file for the rows that failed. Both are varchar(255)
     * and stay null until a caller sets them.
     */
    @ApiModelProperty(name = "tempRelativeLocal", value = "错误数据文件在本地存储路径")
    @Column(name = "temp_relative_local", columnDefinition = "varchar(255) COMMENT '错误数据文件在本地存储路径'")
    @SaturnColumn(description = "错误数据文件在本地存储路径")
    private String tempRelativeLocal;

    @ApiModelProperty(name = "tempFileName", value = "错误数据文件名字")
    @Column(name = "temp_file_name", columnDefinition = "varchar(255) COMMENT '错误数据文件名字'")
    @SaturnColumn(description = "错误数据文件名字")
    private String tempFileName;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getExecutor() {
        return executor;
    }

    public void setExecutor(String executor) {
        this.executor = executor;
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

    /**
     * Named getDelete and setDelete rather than after the field, so tools that use JavaBeans
     * property names see a property called delete, not isDelete.
     */
    public Boolean getDelete() {
        return isDelete;
    }

    public void setDelete(Boolean isDelete) {
        this.isDelete = isDelete;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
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

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Integer getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(Integer successNum) {
        this.successNum = successNum;
    }

    public Integer getFailedNum() {
        return failedNum;
    }

    public void setFailedNum(Integer failedNum) {
        this.failedNum = failedNum;
    }

    public Integer getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(Integer totalNum) {
        this.totalNum = totalNum;
    }

    public String getTempRelativeLocal() {
        return tempRelativeLocal;
    }

    public void setTempRelativeLocal(String tempRelativeLocal) {
        this.tempRelativeLocal = tempRelativeLocal;
    }

    public String getTempFileName() {
        return tempFileName;
    }

    public void setTempFileName(String tempFileName) {
        this.tempFileName = tempFileName;
    }
}
