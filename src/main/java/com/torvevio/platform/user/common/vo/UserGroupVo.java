/*
 * Describes a user group: a name and a code, both declared unique with length 64, a description,
 * an Integer status, a creation time, a project name and the set of bound users. The users link is
 * declared as the master side of a many-to-many relation. The class extends FormInstanceUuidVo and
 * also implements Serializable directly. Its accessors store and return references as they are.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.FormInstanceUuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * 用户组信息
 *
 */
@SaturnEntity(description = "用户组信息", name = "UserGroupVo")
public class UserGroupVo extends FormInstanceUuidVo implements Serializable {

    /**
     * Fixed serialization version; changing it makes older serialized groups unreadable.
     */
    private static final long serialVersionUID = -5275703207054936579L;

    /**
     * 用户组名称
     */
    @SaturnColumn(description = "用户组名称", length = 64, nullable = false, unique = true)
    private String groupName;

    /**
     * 用户组编号
     */
    @SaturnColumn(description = "用户组编号", length = 64, nullable = false, unique = true)
    private String groupCode;

    /**
     * 用户组描述
     */
    @SaturnColumn(description = "用户组描述", nullable = false, length = 512)
    private String groupDescription;

    /**
     * 用户组状态
     */
    @SaturnColumn(description = "用户组状态", nullable = false)
    private Integer tstatus;

    /**
     * 创建时间
     */
    @SaturnColumn(description = "创建时间", nullable = false)
    private Date createTime = new Date();

    /**
     * 用户组绑定的用户信息
     */
    @SaturnColumn(description = "用户组绑定的用户信息")
    @SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToMany, master = true)
    private Set<UserVo> users;
    /**
     * 项目名称
     */
    @ApiModelProperty(name = "projectName", value = "projectName")
    @SaturnColumn(description = "项目名称")
    private String projectName;

    /**
     * Defaults to the construction time of this object until setCreateTime overwrites it.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Returns null until setUsers has been called. Otherwise it returns the same set instance, so
     * adding to it changes this group's users.
     */
    public Set<UserVo> getUsers() {
        return users;
    }

    /**
     * Stores the caller's set without copying. Passing null clears the binding held by this
     * object.
     */
    public void setUsers(Set<UserVo> users) {
        this.users = users;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * The uniqueness and 64-character limit exist only in the column metadata; this setter accepts
     * any string.
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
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

    /**
     * Accepts any Integer, null included, even though the column metadata declares the field
     * non-nullable.
     */
    public void setTstatus(Integer tstatus) {
        this.tstatus = tstatus;
    }

    public String getGroupCode() {
        return groupCode;
    }

    /**
     * Group codes are declared unique, yet nothing here checks for duplicates.
     */
    public void setGroupCode(String groupCode) {
        this.groupCode = groupCode;
    }
}
