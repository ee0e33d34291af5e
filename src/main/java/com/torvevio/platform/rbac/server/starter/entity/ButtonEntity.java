/*
 * Maps one row of engine_button and links it to competences and roles through three associations.
 * A button points to the single competence it sits under through competence_id. It also owns the
 * many-to-many to competences, so engine_button_competence_mapping is written only from this side.
 * Roles reach buttons through RoleEntity.buttons, which owns engine_role_button_mapping, so the
 * roles set here is the read side. Every association is lazy, so it loads on first access and
 * needs an open persistence context at that moment.
 */
package com.torvevio.platform.rbac.server.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 按钮（rbac v1）。表 engine_button 与 rbac2 的 ButtonEntity 共用，各自多出的列可为空。
 * JPA 实体名为 ButtonV1Entity，以免与 rbac2 的 ButtonEntity 重名。
 */
@ApiModel(value = "ButtonEntity", description = "按钮")
@Entity(name = "ButtonV1Entity")
@Table(name = "engine_button")
public class ButtonEntity extends UuidEntity {

    /**
     * Fixed serialization id; changing it makes instances serialized under the old value
     * unreadable.
     */
    private static final long serialVersionUID = -1736337446427916318L;

    /**
     * nullable = false and the columnDefinition text take effect when Hibernate generates the
     * schema, and the COMMENT clause is MySQL syntax passed through unchanged, so code and name
     * are NOT NULL in the generated table.
     */
    @ApiModelProperty(name = "code", value = "按钮编码")
    @SaturnColumn(description = "按钮编码")
    @Column(name = "code", nullable = false, columnDefinition = "varchar(128) COMMENT '按钮编码'")
    private String code;

    @ApiModelProperty(name = "name", value = "按钮名称")
    @SaturnColumn(description = "按钮名称")
    @Column(name = "name", nullable = false, columnDefinition = "varchar(128) COMMENT '按钮名称'")
    private String name;

    @ApiModelProperty(name = "buttonDesc", value = "按钮描述")
    @SaturnColumn(description = "按钮描述")
    @Column(name = "button_desc", nullable = true, columnDefinition = "varchar(512) COMMENT '按钮描述'")
    private String buttonDesc;

    @ApiModelProperty(name = "system", value = "是否系统按钮")
    @SaturnColumn(description = "是否系统按钮")
    @Column(name = "system", nullable = true, columnDefinition = "bit(1) COMMENT '是否系统按钮'")
    private Boolean system;

    /**
     * Timestamps here map create_time and modify_time, unlike create_date and modify_date on the
     * competence and role entities, and nothing in this class fills them.
     */
    @ApiModelProperty(name = "createTime", value = "创建时间")
    @SaturnColumn(description = "创建时间")
    @Column(name = "create_time", nullable = true, columnDefinition = "datetime COMMENT '创建时间'")
    private Date createTime;

    @ApiModelProperty(name = "modifyTime", value = "修改时间")
    @SaturnColumn(description = "修改时间")
    @Column(name = "modify_time", nullable = true, columnDefinition = "datetime COMMENT '修改时间'")
    private Date modifyTime;

    @ApiModelProperty(name = "projectName", value = "项目名")
    @SaturnColumn(description = "项目名")
    @Column(name = "project_name", nullable = true, columnDefinition = "varchar(255) COMMENT '项目名'")
    private String projectName;

    /** 按钮所在的菜单 */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "competence_id", nullable = true, columnDefinition = "varchar(255) COMMENT '所在菜单'")
    @SaturnColumn(description = "所在菜单")
    private CompetenceEntity competence;

    /** 按钮调用的功能接口（engine_button_competence_mapping） */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "engine_button_competence_mapping", joinColumns = @JoinColumn(name = "button_id"), inverseJoinColumns = @JoinColumn(name = "competence_id"))
    @SaturnColumn(description = "按钮调用的功能接口")
    private Set<CompetenceEntity> competences;

    /**
     * Inverse of RoleEntity.buttons, so changing only this set writes nothing to
     * engine_role_button_mapping; grant or revoke a button through the role's set instead.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "buttons")
    @SaturnColumn(description = "可使用该按钮的角色")
    private Set<RoleEntity> roles;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getButtonDesc() {
        return buttonDesc;
    }

    public void setButtonDesc(String buttonDesc) {
        this.buttonDesc = buttonDesc;
    }

    public Boolean getSystem() {
        return system;
    }

    public void setSystem(Boolean system) {
        this.system = system;
    }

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

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public CompetenceEntity getCompetence() {
        return competence;
    }

    public void setCompetence(CompetenceEntity competence) {
        this.competence = competence;
    }

    /**
     * Returns the field itself, which is null on a newly constructed instance until setCompetences
     * is called, since the field has no initial value.
     */
    public Set<CompetenceEntity> getCompetences() {
        return competences;
    }

    public void setCompetences(Set<CompetenceEntity> competences) {
        this.competences = competences;
    }

    public Set<RoleEntity> getRoles() {
        return roles;
    }

    public void setRoles(Set<RoleEntity> roles) {
        this.roles = roles;
    }
}
