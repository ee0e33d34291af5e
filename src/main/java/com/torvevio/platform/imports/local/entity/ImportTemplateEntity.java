/*
 * Persists import templates as rows of engine_import_template, one per business code. Each row
 * records where the template file is stored locally, its renamed file name, the optional name it
 * was uploaded under, and the code. The download endpoint looks a template up by this code and
 * uses originalFileName for the name sent to the client, falling back to fileName.
 */
package com.torvevio.platform.imports.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * The unique index on code means that saving a second template with an existing code is rejected
 * by that index.
 */
@Entity
@Table(name = "engine_import_template", indexes = {@Index(columnList = "code", unique = true)})
@ApiModel(value = "ImportTemplateEntity", description="导入模板管理，提供给导入模板的统一管理，区分多租户信息")
public class ImportTemplateEntity extends UuidEntity {
    private static final long serialVersionUID = -8691402820824292792L;

    /**
     * 文件在本地存储的路径
     */
    @Column(name = "relative_local", length = 255, nullable = false, 
    columnDefinition = "varchar(255) COMMENT '文件在本地存储路径'")
    @ApiModelProperty(name = "relativeLocal", value = "文件在本地存储路径", required = true)
    @SaturnColumn(description = "文件在本地存储路径")
    private String relativeLocal;

    /**
     * 重命名后的文件名
     */
    @ApiModelProperty(name = "fileName", value = "重命名后的文件名字", required = true)
    @Column(name = "file_name", nullable = false, 
    columnDefinition = "varchar(255) COMMENT '重命名后的文件名字'")
    @SaturnColumn(description = "重命名后的文件名字")
    private String fileName;
    
    // The only nullable column; when it is empty, the download uses fileName instead.
    @Column(name = "original_file_name", nullable = true, length = 255, 
    columnDefinition = "varchar(255) COMMENT '上传文件原名'")
    @ApiModelProperty(name = "originalFileName", value = "上传文件原名", required = false)
    @SaturnColumn(description = "上传文件原名")
    private String originalFileName;

    /**
     * 编码，用以区分本次导入的是什么业务
     */
    @Column(name = "code", nullable = false, columnDefinition = "varchar(255) COMMENT '导入处理编码'")
    @ApiModelProperty(name = "code", value = "导入处理编码", required = true)
    @SaturnColumn(description = "导入处理编码")
    private String code;
    
    // Plain accessors; the nullable = false constraints on relativeLocal, fileName and code apply
    // when the row is written, not in these setters.
    public String getRelativeLocal() {
        return relativeLocal;
    }

    public void setRelativeLocal(String relativeLocal) {
        this.relativeLocal = relativeLocal;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
