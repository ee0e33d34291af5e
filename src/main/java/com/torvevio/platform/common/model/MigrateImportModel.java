/*
 * Holds the running state of one migration import: the archive being read, the mode for records
 * that already exist, the counters and an HTML-style log. Import steps share one instance, raise
 * counters through the add methods and record progress through the chainable append methods.
 */
package com.torvevio.platform.common.model;

import com.torvevio.platform.common.enums.ImportExecuteModeEnum;

import java.util.zip.ZipFile;

import org.apache.commons.lang3.Validate;

/**
 * @类名称 MigrateImportModel
 * @类描述 迁移导入过程的执行信息
 */
public class MigrateImportModel {

    private ZipFile zipFile;
    private boolean error;
    private ImportExecuteModeEnum executeMode;
    /**
     * Created eagerly so appends work right after construction; setExecuteLog swaps the buffer
     * that all appends write to.
     */
    private StringBuilder executeLog = new StringBuilder();
    private int createCount;
    private int updateCount;
    private int skipCount;
    /**
     * Not derived from the other three counters; it changes only through its setter.
     */
    private int totalCount;

    public MigrateImportModel(ZipFile zipFile, ImportExecuteModeEnum executeMode) {
        // Both arguments are required; Validate.notNull throws NullPointerException with these
        // messages.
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

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public ZipFile getZipFile() {
        return zipFile;
    }

    public void setZipFile(ZipFile zipFile) {
        this.zipFile = zipFile;
    }

    public MigrateImportModel append(String content){
        executeLog.append(content);
        return this;
    }

    /**
     * A call with no extra arguments resolves to this overload, so a % in content is appended
     * literally.
     */
    public MigrateImportModel appendLine(String content){
        // Lines are separated by <br/> rather than newlines, so the log breaks into lines when
        // shown as HTML.
        executeLog.append(content).append("<br/>");
        return this;
    }

    public MigrateImportModel appendLine(String content, Object... args){
        // The template follows String.format rules: appendLine("%d skipped", 3) appends "3
        // skipped<br/>", and a bad specifier throws IllegalFormatException.
        appendLine(String.format(content, args));
        return this;
    }

    /**
     * Plain increment without synchronisation; each call adds exactly one.
     */
    public MigrateImportModel addCreateCount() {
        createCount++;
        return this;
    }

    public MigrateImportModel addUpdateCount() {
        updateCount++;
        return this;
    }

    public MigrateImportModel addSkipCount() {
        skipCount++;
        return this;
    }
}
