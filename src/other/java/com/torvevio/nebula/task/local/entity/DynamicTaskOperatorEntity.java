/*
 * JPA entity for the engine_dynamic_operator table, storing one operator per task. The task code,
 * app code and application name identify the task, and a unique index over those three columns
 * allows at most one row per combination. It extends TenantEntity and otherwise has only plain
 * getters and setters. Roles are held in one string column, so a caller copying from a role array
 * must turn it into a single string first.
 */
package com.torvevio.nebula.task.local.entity;

import com.torvevio.nebula.common.entity.TenantEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * 动态任务中操作者配置信息的数据层模型<br/>
 * 本模型中记录了操作者的配置信息（如果操作者的信息属于敏感信息，请自行对该部分进行加密管理）<br/>
 */
@ApiModel(value = "DynamicTaskOperatorEntity", description = "动态任务操作者的数据层模型（详细使用方式参见DynamicTaskOperatorConverter接口）")
@Entity
@Table(name = "engine_dynamic_operator",
        indexes = @Index(
                name = "engine_dynamic_o_uq1",
                columnList = "application_name,app_code,task_code",
                unique = true))
public class DynamicTaskOperatorEntity extends TenantEntity {

    private static final long serialVersionUID = 2987031493924597430L;

    @Column(name = "task_code", length = 255, nullable = false, columnDefinition = "VARCHAR2(32)")
    private String taskCode;

    @Column(name = "app_code", nullable = false, columnDefinition = "VARCHAR2(32)")
    private String appCode;

    @Column(name = "application_name", nullable = true, columnDefinition = "VARCHAR2(32)")
    private String applicationName = "default";

    /**
     * The mapping declares both account and roles non-nullable, so a row cannot be persisted with
     * either left null.
     */
    @ApiModelProperty(value = "操作者账号信息（需要保证在特定租户下，账号信息是唯一的）")
    @Column(name = "account", length = 32, nullable = false, columnDefinition = "VARCHAR2(32)")
    private String account;

    @ApiModelProperty(value = "操作者的角色信息（必须携带）")
    @Column(name = "roles", length = 512, nullable = false, columnDefinition = "VARCHAR2(255)")
    private String roles;

    public String getTaskCode() {
        return taskCode;
    }

    public void setTaskCode(String taskCode) {
        this.taskCode = taskCode;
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

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }
}
