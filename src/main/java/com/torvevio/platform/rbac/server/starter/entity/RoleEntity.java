/*
 * Maps one role row of engine_role together with its parent role and the competences and buttons
 * it grants. The role side owns both many-to-many join tables, so grants and revocations are saved
 * by changing competences or buttons here. The matching sets on CompetenceEntity and ButtonEntity
 * are inverse views whose changes alone are not written. The class-level @Where is a Hibernate
 * clause added to the SQL generated when querying this entity, and that is how rows with a tenant
 * code are kept out. Associations are lazy, and the collection fields of a new instance are null
 * until set.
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

import org.hibernate.annotations.Where;

/**
 * 角色（rbac v1）。表 engine_role 与 rbac2 的 RoleEntity 共用，rbac2 多出的列（tenant_code）由 rbac2 映射且可为空。
 * JPA 实体名为 RoleV1Entity，以免与 rbac2 的 RoleEntity 重名。
 * v1 只读写不属于任何租户的行（tenant_code 为空），rbac2 各租户的同名角色（例如 BASEROLE）不会混入。
 */
@ApiModel(value = "RoleEntity", description = "角色")
@Entity(name = "RoleV1Entity")
@Table(name = "engine_role")
@Where(clause = "tenant_code is null")
public class RoleEntity extends UuidEntity {

    private static final long serialVersionUID = -4750396741270283221L;

    /**
     * rbac2 的租户列，v1 的角色此列为空（只读映射，使单独启动 v1 时该列也存在）
     */
    @Column(name = "tenant_code", length = 255, insertable = false, updatable = false)
    private String tenantCode;

    /**
     * roleCode and roleName are NOT NULL and limited to 64 characters in the generated schema,
     * half the 128 allowed for button and competence codes, and no uniqueness is declared for
     * either.
     */
    @ApiModelProperty(name = "roleCode", value = "角色编码")
    @SaturnColumn(description = "角色编码")
    @Column(name = "role_code", nullable = false, columnDefinition = "varchar(64) COMMENT '角色编码'")
    private String roleCode;

    @ApiModelProperty(name = "roleName", value = "角色名称")
    @SaturnColumn(description = "角色名称")
    @Column(name = "role_name", nullable = false, columnDefinition = "varchar(64) COMMENT '角色名称'")
    private String roleName;

    /**
     * The field comment maps column role_comment, not comment, so native SQL must use
     * role_comment.
     */
    @ApiModelProperty(name = "comment", value = "角色说明")
    @SaturnColumn(description = "角色说明")
    @Column(name = "role_comment", nullable = true, columnDefinition = "varchar(255) COMMENT '角色说明'")
    private String comment;

    @ApiModelProperty(name = "tstatus", value = "角色状态（1正常；0禁用）")
    @SaturnColumn(description = "角色状态（1正常；0禁用）")
    @Column(name = "tstatus", nullable = true, columnDefinition = "int(11) COMMENT '角色状态（1正常；0禁用）'")
    private Integer tstatus;

    @ApiModelProperty(name = "roleType", value = "角色类型")
    @SaturnColumn(description = "角色类型")
    @Column(name = "role_type", nullable = true, columnDefinition = "int(11) COMMENT '角色类型'")
    private Integer roleType;

    /**
     * isDeny is a nullable Boolean, so null is a third state beside true and false; its accessors
     * are getIsDeny and setIsDeny.
     */
    @ApiModelProperty(name = "isDeny", value = "是否为拒绝角色")
    @SaturnColumn(description = "是否为拒绝角色")
    @Column(name = "is_deny", nullable = true, columnDefinition = "bit(1) COMMENT '是否为拒绝角色'")
    private Boolean isDeny;

    @ApiModelProperty(name = "createDate", value = "创建时间")
    @SaturnColumn(description = "创建时间")
    @Column(name = "create_date", nullable = true, columnDefinition = "datetime COMMENT '创建时间'")
    private Date createDate;

    @ApiModelProperty(name = "modifyDate", value = "修改时间")
    @SaturnColumn(description = "修改时间")
    @Column(name = "modify_date", nullable = true, columnDefinition = "datetime COMMENT '修改时间'")
    private Date modifyDate;

    /**
     * Parent link only; no children collection is mapped on roles, so finding sub-roles needs a
     * query on parent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id", nullable = true, columnDefinition = "varchar(255) COMMENT '父级角色'")
    @SaturnColumn(description = "父级角色")
    private RoleEntity parent;

    /** 角色可访问的功能（engine_role_competence_mapping） */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "engine_role_competence_mapping", joinColumns = @JoinColumn(name = "role_id"), inverseJoinColumns = @JoinColumn(name = "competence_id"))
    @SaturnColumn(description = "角色可访问的功能")
    private Set<CompetenceEntity> competences;

    /** 角色可使用的按钮（engine_role_button_mapping） */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "engine_role_button_mapping", joinColumns = @JoinColumn(name = "role_id"), inverseJoinColumns = @JoinColumn(name = "button_id"))
    @SaturnColumn(description = "角色可使用的按钮")
    private Set<ButtonEntity> buttons;

    public String getRoleCode() {
        return roleCode;
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = roleCode;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getTstatus() {
        return tstatus;
    }

    public void setTstatus(Integer tstatus) {
        this.tstatus = tstatus;
    }

    public Integer getRoleType() {
        return roleType;
    }

    public void setRoleType(Integer roleType) {
        this.roleType = roleType;
    }

    public Boolean getIsDeny() {
        return isDeny;
    }

    public void setIsDeny(Boolean isDeny) {
        this.isDeny = isDeny;
    }

    /**
     * createDate and modifyDate are not filled anywhere in this class, so callers set them.
     */
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public RoleEntity getParent() {
        return parent;
    }

    public void setParent(RoleEntity parent) {
        this.parent = parent;
    }

    /**
     * Changes to the returned set are written to engine_role_competence_mapping on flush, because
     * this side owns that join table.
     */
    public Set<CompetenceEntity> getCompetences() {
        return competences;
    }

    public void setCompetences(Set<CompetenceEntity> competences) {
        this.competences = competences;
    }

    /**
     * Changes to the returned set are written to engine_role_button_mapping on flush, because this
     * side owns that join table.
     */
    public Set<ButtonEntity> getButtons() {
        return buttons;
    }

    public void setButtons(Set<ButtonEntity> buttons) {
        this.buttons = buttons;
    }
}
