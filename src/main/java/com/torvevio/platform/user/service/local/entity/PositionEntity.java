/*
 * Maps a row of engine_position to a JPA entity that other code reads and changes through plain
 * getters and setters; the class holds no logic of its own. Its columns carry a code, a name, an
 * optional display name, a status, a creation time and ten free extension strings. Positions form
 * a tree: parent is the owning many-to-one on parent_id and children is its inverse, so the tree
 * changes only when a child's parent is set. Each position also points lazily to an organization
 * and a level. It owns the engine_position_user_mapping join table, which UserEntity.positions
 * reads from the other side.
 */
package com.torvevio.platform.user.service.local.entity;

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
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * 岗位（user v1）。
 * 表 engine_position 与 user2 的 PositionEntity 共用：共有的列与 user2 一致；v1 多出的 view_name 可为空。
 * JPA 实体名为 PositionV1Entity，以免与 user2 的 PositionEntity 重名。
 */
@ApiModel(value = "PositionEntity", description = "岗位")
@Entity(name = "PositionV1Entity")
@Table(name = "engine_position")
public class PositionEntity extends UuidEntity {

    /**
     * Fixed so Java serialization keeps accepting instances written before a rebuild; changing it
     * makes older serialized forms unreadable.
     */
    private static final long serialVersionUID = 3306453460381316521L;

    /**
     * Required and at most 128 characters. Because columnDefinition is given, schema generation
     * uses that SQL text rather than length, so keep the two in step when resizing.
     */
    @ApiModelProperty(name = "code", value = "岗位唯一编号", required = true)
    @Column(name = "code", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '岗位唯一编号'")
    @SaturnColumn(description = "岗位的唯一编号")
    private String code;

    /**
     * Required and at most 64 characters; only the column enforces this, and nothing in this class
     * checks the length before a write.
     */
    @ApiModelProperty(name = "name", value = "岗位名称", required = true)
    @Column(name = "name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '岗位名称'")
    @SaturnColumn(description = "岗位名称")
    private String name;

    /**
     * Nullable, so rows written without a display name stay valid. Its 255-character limit comes
     * only from columnDefinition, since no length is set.
     */
    @ApiModelProperty(name = "viewName", value = "岗位显示名称")
    @Column(name = "view_name", nullable = true, columnDefinition = "varchar(255) COMMENT '岗位显示名称'")
    @SaturnColumn(description = "岗位显示名称")
    private String viewName;

    /**
     * Integer rather than int, so an unset status is null instead of 0. The column is NOT NULL, so
     * a status must be set before the row is saved.
     */
    @ApiModelProperty(name = "tstatus", value = "岗位状态（1正常；0不正常）", required = true)
    @Column(name = "tstatus", nullable = false, columnDefinition = "int(11) COMMENT '岗位状态'")
    @SaturnColumn(description = "岗位状态")
    private Integer tstatus;

    /**
     * Set by callers, not by this class. Children are sorted by this property, so a null value
     * affects where a child lands in that order.
     */
    @ApiModelProperty(name = "createTime", value = "创建时间")
    @Column(name = "create_time", nullable = true, columnDefinition = "datetime COMMENT '创建时间'")
    @SaturnColumn(description = "创建时间")
    private Date createTime;

    /**
     * Ten free extension slots, extend1 to extend10, with no meaning fixed here; each holds at
     * most 255 characters.
     */
    @ApiModelProperty(name = "extend1", value = "扩展字段1")
    @SaturnColumn(description = "扩展字段1")
    @Column(name = "extend1", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段1'")
    private String extend1;

    @ApiModelProperty(name = "extend2", value = "扩展字段2")
    @SaturnColumn(description = "扩展字段2")
    @Column(name = "extend2", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段2'")
    private String extend2;

    @ApiModelProperty(name = "extend3", value = "扩展字段3")
    @SaturnColumn(description = "扩展字段3")
    @Column(name = "extend3", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段3'")
    private String extend3;

    @ApiModelProperty(name = "extend4", value = "扩展字段4")
    @SaturnColumn(description = "扩展字段4")
    @Column(name = "extend4", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段4'")
    private String extend4;

    @ApiModelProperty(name = "extend5", value = "扩展字段5")
    @SaturnColumn(description = "扩展字段5")
    @Column(name = "extend5", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段5'")
    private String extend5;

    @ApiModelProperty(name = "extend6", value = "扩展字段6")
    @SaturnColumn(description = "扩展字段6")
    @Column(name = "extend6", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段6'")
    private String extend6;

    @ApiModelProperty(name = "extend7", value = "扩展字段7")
    @SaturnColumn(description = "扩展字段7")
    @Column(name = "extend7", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段7'")
    private String extend7;

    @ApiModelProperty(name = "extend8", value = "扩展字段8")
    @SaturnColumn(description = "扩展字段8")
    @Column(name = "extend8", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段8'")
    private String extend8;

    @ApiModelProperty(name = "extend9", value = "扩展字段9")
    @SaturnColumn(description = "扩展字段9")
    @Column(name = "extend9", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段9'")
    private String extend9;

    @ApiModelProperty(name = "extend10", value = "扩展字段10")
    @SaturnColumn(description = "扩展字段10")
    @Column(name = "extend10", nullable = true, columnDefinition = "varchar(255) COMMENT '扩展字段10'")
    private String extend10;
    /**
     * Owning side of the self-reference on parent_id: setting it is what moves a position in the
     * tree, and null marks a root. It loads lazily, so reading it needs an open persistence
     * context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id", columnDefinition = "varchar(255) COMMENT '岗位的父级ID'")
    @SaturnColumn(description = "岗位的父级")
    private PositionEntity parent;

    /**
     * Optional organization, loaded lazily; null leaves organization_id empty.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "organization_id", nullable = true, columnDefinition = "varchar(255) COMMENT '所属组织id'")
    @SaturnColumn(description = "所属组织id")
    private OrganizationEntity organization;

    /**
     * Optional level from engine_position_level. Many positions may share one level, and the level
     * keeps no list of them.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "position_level_id", nullable = true, columnDefinition = "varchar(255) COMMENT '所属职级'")
    @SaturnColumn(description = "所属职级")
    private PositionLevelEntity positionLevel;

    /**
     * Inverse of parent, so adding or removing a position here writes nothing to parent_id. The
     * query that loads this set sorts the children by createTime, newest first.
     */
    @OrderBy("createTime desc")
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
    @SaturnColumn(description = "岗位下级")
    private Set<PositionEntity> children;

    /**
     * Owning side of the engine_position_user_mapping link: the (position_id, user_id) rows are
     * written from this set, and UserEntity.positions only mirrors it. Users load oldest first by
     * their own createTime, and hidden keeps the set out of the API docs.
     */
    @ApiModelProperty(name = "users", value = "这个岗位已经绑定的用户信息", hidden = true)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "engine_position_user_mapping", joinColumns = @JoinColumn(name = "position_id"), inverseJoinColumns = @JoinColumn(name = "user_id"))
    @SaturnColumn(description = "岗位已经绑定的用户信息")
    @OrderBy("createTime")
    private Set<UserEntity> users;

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

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public Integer getTstatus() {
        return tstatus;
    }

    public void setTstatus(Integer tstatus) {
        this.tstatus = tstatus;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getExtend1() {
        return extend1;
    }

    public void setExtend1(String extend1) {
        this.extend1 = extend1;
    }

    public String getExtend2() {
        return extend2;
    }

    public void setExtend2(String extend2) {
        this.extend2 = extend2;
    }

    public String getExtend3() {
        return extend3;
    }

    public void setExtend3(String extend3) {
        this.extend3 = extend3;
    }

    public String getExtend4() {
        return extend4;
    }

    public void setExtend4(String extend4) {
        this.extend4 = extend4;
    }

    public String getExtend5() {
        return extend5;
    }

    public void setExtend5(String extend5) {
        this.extend5 = extend5;
    }

    public String getExtend6() {
        return extend6;
    }

    public void setExtend6(String extend6) {
        this.extend6 = extend6;
    }

    public String getExtend7() {
        return extend7;
    }

    public void setExtend7(String extend7) {
        this.extend7 = extend7;
    }

    public String getExtend8() {
        return extend8;
    }

    public void setExtend8(String extend8) {
        this.extend8 = extend8;
    }

    public String getExtend9() {
        return extend9;
    }

    public void setExtend9(String extend9) {
        this.extend9 = extend9;
    }

    public String getExtend10() {
        return extend10;
    }

    public void setExtend10(String extend10) {
        this.extend10 = extend10;
    }

    public PositionEntity getParent() {
        return parent;
    }

    /**
     * Only this setter changes the stored tree. If the old or new parent's children are read in
     * the same session, update those sets too.
     */
    public void setParent(PositionEntity parent) {
        this.parent = parent;
    }

    public OrganizationEntity getOrganization() {
        return organization;
    }

    public void setOrganization(OrganizationEntity organization) {
        this.organization = organization;
    }

    public PositionLevelEntity getPositionLevel() {
        return positionLevel;
    }

    public void setPositionLevel(PositionLevelEntity positionLevel) {
        this.positionLevel = positionLevel;
    }

    /**
     * The field has no initializer, so a new instance returns null until a set is assigned or the
     * entity is loaded.
     */
    public Set<PositionEntity> getChildren() {
        return children;
    }

    /**
     * Replaces the inverse collection only; parent_id values in the database stay as they were.
     */
    public void setChildren(Set<PositionEntity> children) {
        this.children = children;
    }

    public Set<UserEntity> getUsers() {
        return users;
    }

    /**
     * Replacing or editing this set on a managed entity changes the mapping rows at flush. It is
     * null on a new instance until assigned.
     */
    public void setUsers(Set<UserEntity> users) {
        this.users = users;
    }
}
