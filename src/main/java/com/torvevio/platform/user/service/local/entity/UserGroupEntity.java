/*
 * Maps a user group as a JPA entity over the engine_group table, holding its name, code,
 * description, an integer status and an optional creation time, with the id supplied by
 * UuidEntity. Member users are reached through a lazily loaded many-to-many link stored in
 * engine_group_user_mapping. Every field is read and written through plain getters and setters
 * that do no checking, so the not-null column rules only apply when the row is written.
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
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * 用户组（user v1）。
 * 表 engine_group 与 user2 的 UserGroupEntity 共用，列与 user2 一致。
 * JPA 实体名为 UserGroupV1Entity，以免与 user2 的 UserGroupEntity 重名。
 */
@ApiModel(value = "UserGroupEntity", description = "用户组")
@Entity(name = "UserGroupV1Entity")
@Table(name = "engine_group")
public class UserGroupEntity extends UuidEntity {

    /**
     * Fixed serialization version; changing it stops previously serialized instances from being
     * read back.
     */
    private static final long serialVersionUID = 1405349478893006546L;

    @ApiModelProperty(name = "groupName", value = "用户组名称", required = true)
    @Column(name = "group_name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '用户组名称'")
    @SaturnColumn(description = "用户组名称")
    private String groupName;

    @ApiModelProperty(name = "groupCode", value = "用户组编号", required = true)
    @Column(name = "group_code", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '用户组编号'")
    @SaturnColumn(description = "用户组编号")
    private String groupCode;

    @ApiModelProperty(name = "groupDescription", value = "用户组描述", required = true)
    @Column(name = "group_description", nullable = false, length = 512, columnDefinition = "varchar(512) COMMENT '用户组描述'")
    @SaturnColumn(description = "用户组描述")
    private String groupDescription;

    /**
     * Persisted as group_status, but JPQL queries must use the property name tstatus; per the
     * column comment 0 means disabled and 1 enabled.
     */
    @ApiModelProperty(name = "tstatus", value = "用户组状态(0:禁用,1:启用)", required = true)
    @Column(name = "group_status", nullable = false, columnDefinition = "int(11) COMMENT '用户组状态(0:禁用,1:启用)'")
    @SaturnColumn(description = "用户组状态")
    private Integer tstatus;

    /**
     * Nullable, and nothing in this class fills it, so callers must set it before saving if they
     * want it recorded.
     */
    @ApiModelProperty(name = "createTime", value = "创建时间")
    @Column(name = "create_time", nullable = true, columnDefinition = "datetime COMMENT '创建时间'")
    @SaturnColumn(description = "创建时间")
    private Date createTime;

    /**
     * Lazy, so reading it outside an open persistence context can fail; when loaded, users are
     * ordered by each user's createTime property.
     */
    @ApiModelProperty(name = "users", value = "用户组绑定的用户信息", hidden = true)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "engine_group_user_mapping", joinColumns = { @JoinColumn(name = "group_id") }, inverseJoinColumns = { @JoinColumn(name = "user_id") })
    @SaturnColumn(description = "用户组绑定的用户信息")
    @OrderBy(value = "createTime")
    private Set<UserEntity> users;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupCode() {
        return groupCode;
    }

    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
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

    public Set<UserEntity> getUsers() {
        return users;
    }

    /**
     * This side declares the join table, so the contents of the set assigned here decide which
     * mapping rows are written.
     */
    public void setUsers(Set<UserEntity> users) {
        this.users = users;
    }
}
