/*
 * Maps one operation-permission row to engine_process_template_node_permission through JPA. Each
 * row pairs an operation code, which must be unique across the whole table, with a name and a
 * string of operation buttons. It also records which users created and last changed the row, and
 * when. Every column declared here is NOT NULL, and the class fills none of them itself, so
 * callers must set each one before saving.
 */
package com.torvevio.platform.titan.entity;

import com.torvevio.platform.core.entity.UserEntity;
import com.torvevio.platform.core.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 流程模版节点的操作权限
 */
@Entity
@ApiModel(value = "ProcessTemplateNodePermissionEntity", description = "流程模版节点的操作权限")
@Table(name = "engine_process_template_node_permission")
@org.hibernate.annotations.Table(appliesTo = "engine_process_template_node_permission", comment = "流程模版节点的操作权限")
public class ProcessTemplateNodePermissionEntity extends UuidEntity {

    /**
     * Kept fixed so that serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = 3643519922188062978L;

    /**
     * 操作编码
     */
    @ApiModelProperty(name = "operateCode", value = "操作编码", required = true)
    @SaturnColumn(description = "操作编码")
    @Column(name = "operate_code", nullable = false, unique = true, columnDefinition = "varchar(255) COMMENT '操作编码'")
    private String operateCode;

    /**
     * 操作名称
     */
    @ApiModelProperty(name = "operateName", value = "操作名称", required = true)
    @SaturnColumn(description = "操作名称")
    @Column(name = "operate_name", nullable = false, columnDefinition = "varchar(255) COMMENT '操作名称'")
    private String operateName;

    /**
     * 操作按钮
     */
    @ApiModelProperty(name = "operations", value = "操作按钮", required = true)
    @SaturnColumn(description = "操作按钮")
    @Column(name = "operations", nullable = false, columnDefinition = "varchar(255) COMMENT '操作按钮'")
    private String operations;

    /**
     * 创建人
     */
    @ApiModelProperty(name = "createUser", value = "创建人", required = true)
    @SaturnColumn(description = "创建人")
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "create_user", nullable = false, columnDefinition = "varchar(255) COMMENT '创建人'")
    private UserEntity createUser;

    /**
     * 最后更新人
     */
    @ApiModelProperty(name = "modifyUser", value = "最后修改人", required = true)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "modify_user", nullable = false, columnDefinition = "varchar(255) COMMENT '最后更新人'")
    @SaturnColumn(description = "最后更新人")
    private UserEntity modifyUser;

    /**
     * 创建时间
     */
    @ApiModelProperty(name = "createTime", value = "创建时间", required = true)
    @Column(name = "create_time", nullable = false, columnDefinition = "datetime COMMENT '创建时间'")
    @SaturnColumn(description = "创建时间")
    private Date createTime;

    /**
     * 最后修改时间
     */
    @ApiModelProperty(name = "modifyTime", value = "最后修改时间", required = true)
    @Column(name = "modify_time", nullable = false, columnDefinition = "datetime COMMENT '最后修改时间'")
    @SaturnColumn(description = "最后修改时间")
    private Date modifyTime;

    /**
     * The unique constraint covers the whole table, so a code can sit on only one row whatever its
     * other columns hold. A duplicate insert fails at flush.
     */
    public String getOperateCode() {
        return operateCode;
    }

    public void setOperateCode(String operateCode) {
        this.operateCode = operateCode;
    }

    public String getOperateName() {
        return operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    /**
     * Holds the buttons as a single string of up to 255 characters; this class does not split or
     * validate it.
     */
    public String getOperations() {
        return operations;
    }

    public void setOperations(String operations) {
        this.operations = operations;
    }

    /**
     * A lazily fetched many-to-one link to a user. On a managed entity it may be a proxy that
     * loads on first access.
     */
    public UserEntity getCreateUser() {
        return createUser;
    }

    /**
     * Required, because the create_user column is NOT NULL.
     */
    public void setCreateUser(UserEntity createUser) {
        this.createUser = createUser;
    }

    /**
     * The same kind of lazy, required user link as createUser. Nothing in this class keeps it in
     * step with modifyTime.
     */
    public UserEntity getModifyUser() {
        return modifyUser;
    }

    public void setModifyUser(UserEntity modifyUser) {
        this.modifyUser = modifyUser;
    }

    /**
     * Plain datetime columns, so fractional seconds are dropped. Neither time is set automatically
     * by this class.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
