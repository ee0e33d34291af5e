/*
 * Carries the parameters of one data import request: the optional id of an existing import record,
 * the business code, and the original name, stored name and relative path of the uploaded file.
 * Every field is a String with a plain getter and setter, and the setters store whatever they
 * receive, null included, so this class itself does not check the required flags on @ApiParam.
 */
package com.torvevio.platform.imports.local.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiParam;

/**
 * 数据导入传入参数dto数据
 *
 */
@ApiModel("数据导入参数")
public class ImportDto {

    /**
     * 已有导入记录的主键，为空时新建导入记录
     */
    @ApiParam(required = false, name = "id", value = "导入记录主键")
    private String id;

    /**
     * 业务编码，用于区分本次的导入是哪里
     */
    @ApiParam(required = true, name = "code", value = "用于处理本次xls/xlsx业务数据导入所使用的完成导入处理业务编码")
    private String code;

    /**
     * 上传文件原名
     */
    @ApiParam(required = false, name = "originalFileName", value = "上传文件原名")
    private String originalFileName;

    /**
     * 重命名后的文件名
     */
    @ApiParam(required = true, name = "fileName", value = "重命名后的文件名")
    private String fileName;

    /**
     * 文件在本地存储的相对路径
     */
    @ApiParam(required = true, name = "relativePath", value = "文件在本地存储的相对路径")
    private String relativePath;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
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
    /**
     * The entity side calls its path field relativeLocal, so a copy that matches properties by
     * name would not carry this value across.
     */
    public String getRelativePath() {
        return relativePath;
    }
    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }
}
