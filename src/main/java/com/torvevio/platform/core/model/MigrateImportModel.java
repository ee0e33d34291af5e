/*
 * Carries the state of one migration import run: the zip archive being read, the mode for records
 * that already exist, an error flag, a running log and counts of created, updated and skipped
 * items. Importers update it through the append and add methods, which return this so that calls
 * can be chained.
 */
package com.torvevio.platform.core.model;

import com.torvevio.platform.core.enums.ImportExecuteModeEnum;

import java.util.zip.ZipFile;

import org.apache.commons.lang3.Validate;

/**
 * 迁移导入数据对象
 *
 */
public class MigrateImportModel {

    /** 导入的数据的打包文件 */
    private ZipFile zipFile;
    /** 是否出现了异常 */
    private boolean error;
    /** 执行模式 */
    private ImportExecuteModeEnum executeMode;
    /** 执行日志 */
    private StringBuilder executeLog = new StringBuilder();
    /** 新增总数 */
    private int createCount;
    /** 更新总数 */
    private int updateCount;
    /** 跳过的总数 */
    private int skipCount;
    /** 总处理数量 */
    private int totalCount;

    /**
     * Both arguments are required, and Validate.notNull throws NullPointerException with the given
     * message when either is null; the counters start at 0 and the log starts empty.
     */
    public MigrateImportModel(ZipFile zipFile, ImportExecuteModeEnum executeMode){
        Validate.notNull(zipFile, "打包文件不能为空");
        Validate.notNull(executeMode, "执行模式不能为空");
        this.zipFile = zipFile;
        this.executeMode = executeMode;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public ImportExecuteModeEnum getExecuteMode() {
        return executeMode;
    }

    public void setExecuteMode(ImportExecuteModeEnum executeMode) {
        this.executeMode = executeMode;
    }

    public StringBuilder getExecuteLog() {
        return executeLog;
    }

    public void setExecuteLog(StringBuilder executeLog) {
        this.executeLog = executeLog;
    }

    public int getCreateCount() {
        return createCount;
    }

    public void setCreateCount(int createCount) {
        this.createCount = createCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * totalCount is not changed by the add methods and holds only the value set here.
     */
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public ZipFile getZipFile() {
        return zipFile;
    }

    public void setZipFile(ZipFile zipFile) {
        this.zipFile = zipFile;
    }

    /**
     * Adds text with no line break, so several calls build one line until appendLine ends it.
     */
    public MigrateImportModel append(String content){
        executeLog.append(content);

        return this;
    }

    /**
     * Ends each entry with an HTML <br/> tag rather than a newline, so the log shows one entry per
     * line when rendered as a page.
     */
    public MigrateImportModel appendLine(String content){
        executeLog.append(content).append("<br/>");

        return this;
    }

    /**
     * Formats the text before appending, so appendLine("created %s: %d", "dict", 3) adds "created
     * dict: 3<br/>". A call with only a string picks the one-argument overload, which keeps
     * percent signs literal.
     */
    public MigrateImportModel appendLine(String content, Object... args){
        appendLine(String.format(content, args));

        return this;
    }

    /**
     * Each call adds one, so two calls here and one addSkipCount leave createCount at 2 and
     * skipCount at 1.
     */
    public MigrateImportModel addCreateCount(){
        this.createCount++;

        return this;
    }

    public MigrateImportModel addUpdateCount(){
        this.updateCount++;

        return this;
    }

    public MigrateImportModel addSkipCount(){
        this.skipCount++;

        return this;
    }

}
