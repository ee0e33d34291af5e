/*
 * Maps one row of engine_competence, a node that may be a menu or an interface entry, and relates
 * it to parent and child competences, roles and buttons. The tree is held by parent_id: parent is
 * the owning side and children is its inverse, loaded in sortIndex order. Roles and buttons each
 * own their many-to-many with competences, so changes made only to the roles and buttons sets here
 * are not saved. All associations are lazy and load on first access within an open persistence
 * context. On a new instance every collection field is null until set.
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
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * 功能（菜单与接口权限，rbac v1）。表 engine_competence 与 rbac2 的 CompetenceEntity 共用，各自多出的列可为空。
 * JPA 实体名为 CompetenceV1Entity，以免与 rbac2 的 CompetenceEntity 重名。
 */
@ApiModel(value = "CompetenceEntity", description = "功能")
@Entity(name = "CompetenceV1Entity")
@Table(name = "engine_competence")
public class CompetenceEntity extends UuidEntity {

    private static final long serialVersionUID = 6049618211539813411L;

    /**
     * code is the only text column here that may be null; comment, resource and methods are NOT
     * NULL in the generated schema, so an insert missing any of them fails at the database.
     */
    @ApiModelProperty(name = "code", value = "功能编码")
    @SaturnColumn(description = "功能编码")
    @Column(name = "code", nullable = true, columnDefinition = "varchar(128) COMMENT '功能编码'")
    private String code;

    @ApiModelProperty(name = "comment", value = "功能说明")
    @SaturnColumn(description = "功能说明")
    @Column(name = "comment", nullable = false, columnDefinition = "varchar(512) COMMENT '功能说明'")
    private String comment;

    @ApiModelProperty(name = "description", value = "功能描述")
    @SaturnColumn(description = "功能描述")
    @Column(name = "description", nullable = true, columnDefinition = "varchar(512) COMMENT '功能描述'")
    private String description;

    /**
     * resource and methods are separate columns, so matching an entry by path and HTTP method
     * needs both, and no unique constraint is declared on either or on the pair.
     */
    @ApiModelProperty(name = "resource", value = "功能资源（URL）")
    @SaturnColumn(description = "功能资源（URL）")
    @Column(name = "resource", nullable = false, columnDefinition = "varchar(512) COMMENT '功能资源（URL）'")
    private String resource;

    @ApiModelProperty(name = "methods", value = "请求方法")
    @SaturnColumn(description = "请求方法")
    @Column(name = "methods", nullable = false, columnDefinition = "varchar(255) COMMENT '请求方法'")
    private String methods;

    @ApiModelProperty(name = "createDate", value = "创建时间")
    @SaturnColumn(description = "创建时间")
    @Column(name = "create_date", nullable = true, columnDefinition = "datetime COMMENT '创建时间'")
    private Date createDate;

    @ApiModelProperty(name = "modifyDate", value = "修改时间")
    @SaturnColumn(description = "修改时间")
    @Column(name = "modify_date", nullable = true, columnDefinition = "datetime COMMENT '修改时间'")
    private Date modifyDate;

    @ApiModelProperty(name = "sortIndex", value = "排序")
    @SaturnColumn(description = "排序")
    @Column(name = "sort_index", nullable = true, columnDefinition = "int(11) COMMENT '排序'")
    private Integer sortIndex;

    @ApiModelProperty(name = "tstatus", value = "状态（1正常；0禁用）")
    @SaturnColumn(description = "状态（1正常；0禁用）")
    @Column(name = "tstatus", nullable = true, columnDefinition = "int(11) COMMENT '状态（1正常；0禁用）'")
    private Integer tstatus;

    /**
     * viewItem, extractUri and type are Integer flags with no DEFAULT in their column definitions,
     * so under the generated schema a row saved without them holds null rather than 0.
     */
    @ApiModelProperty(name = "viewItem", value = "是否为菜单（1菜单；0接口）")
    @SaturnColumn(description = "是否为菜单（1菜单；0接口）")
    @Column(name = "view_item", nullable = true, columnDefinition = "int(11) COMMENT '是否为菜单（1菜单；0接口）'")
    private Integer viewItem;

    @ApiModelProperty(name = "extractUri", value = "附加URI")
    @SaturnColumn(description = "附加URI")
    @Column(name = "extract_uri", nullable = true, columnDefinition = "int(11) COMMENT '附加URI'")
    private Integer extractUri;

    @ApiModelProperty(name = "icon", value = "图标")
    @SaturnColumn(description = "图标")
    @Column(name = "icon", nullable = true, columnDefinition = "varchar(255) COMMENT '图标'")
    private String icon;

    @ApiModelProperty(name = "tag", value = "标签")
    @SaturnColumn(description = "标签")
    @Column(name = "tag", nullable = true, columnDefinition = "varchar(255) COMMENT '标签'")
    private String tag;

    /**
     * The field type maps to column competence_type, so JPQL uses type while native SQL must use
     * competence_type.
     */
    @ApiModelProperty(name = "type", value = "功能类型")
    @SaturnColumn(description = "功能类型")
    @Column(name = "competence_type", nullable = true, columnDefinition = "int(11) COMMENT '功能类型'")
    private Integer type;

    @ApiModelProperty(name = "projectName", value = "项目名")
    @SaturnColumn(description = "项目名")
    @Column(name = "project_name", nullable = true, columnDefinition = "varchar(255) COMMENT '项目名'")
    private String projectName;

    /**
     * Self-reference that builds the tree; to move a child, set this field on the child, because
     * children below is only the inverse and is not written.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id", nullable = true, columnDefinition = "varchar(255) COMMENT '父级功能'")
    @SaturnColumn(description = "父级功能")
    private CompetenceEntity parent;

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
    @OrderBy("sortIndex")
    @SaturnColumn(description = "下级功能")
    private Set<CompetenceEntity> children;

    /**
     * Inverse of RoleEntity.competences, so access is granted or revoked by changing the role's
     * set.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "competences")
    @SaturnColumn(description = "可访问该功能的角色")
    private Set<RoleEntity> roles;

    /**
     * Holds only buttons linked through engine_button_competence_mapping; a button placed under
     * this competence through ButtonEntity.competence is not in this set.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "competences")
    @SaturnColumn(description = "关联的按钮")
    private Set<ButtonEntity> buttons;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getMethods() {
        return methods;
    }

    public void setMethods(String methods) {
        this.methods = methods;
    }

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

    public Integer getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public Integer getTstatus() {
        return tstatus;
    }

    public void setTstatus(Integer tstatus) {
        this.tstatus = tstatus;
    }

    public Integer getViewItem() {
        return viewItem;
    }

    public void setViewItem(Integer viewItem) {
        this.viewItem = viewItem;
    }

    public Integer getExtractUri() {
        return extractUri;
    }

    public void setExtractUri(Integer extractUri) {
        this.extractUri = extractUri;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public CompetenceEntity getParent() {
        return parent;
    }

    public void setParent(CompetenceEntity parent) {
        this.parent = parent;
    }

    public Set<CompetenceEntity> getChildren() {
        return children;
    }

    public void setChildren(Set<CompetenceEntity> children) {
        this.children = children;
    }

    public Set<RoleEntity> getRoles() {
        return roles;
    }

    public void setRoles(Set<RoleEntity> roles) {
        this.roles = roles;
    }

    public Set<ButtonEntity> getButtons() {
        return buttons;
    }

    public void setButtons(Set<ButtonEntity> buttons) {
        this.buttons = buttons;
    }
}
