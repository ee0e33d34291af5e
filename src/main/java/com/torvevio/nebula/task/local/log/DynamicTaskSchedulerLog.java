/*
 * Elasticsearch document in the index nebula_dynamic_task_log that records one execution of a
 * dynamic task, with its timing, outcome and error text. Each entry stores the task's identity
 * alongside: technical id, code, description, app code and application name. Keyword fields match
 * only whole values, while Text fields are analyzed for word search.
 */
package com.torvevio.nebula.task.local.log;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.elasticsearch.annotations.DateFormat;
import org.springframework.data.elasticsearch.annotations.Document;
import org.springframework.data.elasticsearch.annotations.Field;
import org.springframework.data.elasticsearch.annotations.FieldType;

/**
 * 动态任务一次执行的日志（Elasticsearch文档）
 */
@Document(indexName = "nebula_dynamic_task_log")
public class DynamicTaskSchedulerLog {

    /**
     * Spring Data uses this as the document id; if it is left null, Elasticsearch assigns one on
     * save.
     */
    @Id
    private String id;

    /**
     * Holds the task's technical id, which DynamicTaskSchedulerLogDto.taskId filters by. As a
     * Keyword it is matched exactly, without analysis.
     */
    @Field(type = FieldType.Keyword)
    private String dynamicTaskId;

    @Field(type = FieldType.Keyword)
    private String taskCode;

    /**
     * Text type is analyzed, so words inside the description are searchable, but the field cannot
     * be sorted or aggregated on directly.
     */
    @Field(type = FieldType.Text)
    private String taskDesc;

    @Field(type = FieldType.Keyword)
    private String appCode;

    @Field(type = FieldType.Keyword)
    private String applicationName;

    /**
     * Accepts either epoch milliseconds or an ISO-style date-time. For example, 0 and
     * 1970-01-01T00:00:00Z denote the same instant.
     */
    @Field(type = FieldType.Date, format = {DateFormat.epoch_millis, DateFormat.date_optional_time})
    private Date startTime;

    @Field(type = FieldType.Date, format = {DateFormat.epoch_millis, DateFormat.date_optional_time})
    private Date endTime;

    @Field(type = FieldType.Boolean)
    private Boolean success;

    /**
     * Stored as a Keyword, so state values are compared as exact strings, case included.
     */
    @Field(type = FieldType.Keyword)
    private String state;

    /**
     * Both error fields are analyzed Text, so a keyword search can hit words within the summary or
     * the full contents.
     */
    @Field(type = FieldType.Text)
    private String errorSummary;

    @Field(type = FieldType.Text)
    private String errorContents;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDynamicTaskId() {
        return dynamicTaskId;
    }

    public void setDynamicTaskId(String dynamicTaskId) {
        this.dynamicTaskId = dynamicTaskId;
    }

    public String getTaskCode() {
        return taskCode;
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
    }

    public String getTaskDesc() {
        return taskDesc;
    }

    public void setTaskDesc(String taskDesc) {
        this.taskDesc = taskDesc;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getErrorSummary() {
        return errorSummary;
    }

    public void setErrorSummary(String errorSummary) {
        this.errorSummary = errorSummary;
    }

    public String getErrorContents() {
        return errorContents;
    }

    public void setErrorContents(String errorContents) {
        this.errorContents = errorContents;
    }
}
