/*
 * Role extension record that links one role one-to-one and carries a logical delete flag, the
 * creator and the creation time, with Swagger and Saturn column metadata on each field. It extends
 * UuidVo.
 */
package com.torvevio.platform.rbac.server.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "RoleExtendVo",description = "角色拓展VO")
public class RoleExtendVo extends UuidVo {

    private static final long serialVersionUID = 5180951737361105044L;

    /**
     * 角色id
     */
    @ApiModelProperty(name = "roleVo",value = "角色Vo")
    @SaturnColumn(description = "角色id")
    @SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToOne)
    private RoleVo roleVo;

    /**
     * 删除标志
     */
    @ApiModelProperty(name = "deleteFlag", value = "逻辑删除标志,0为未删除 1为已删除")
    @SaturnColumn(description = "逻辑删除标志")
    private Integer deleteFlag;

    /**
     * 创建人
     */
    @ApiModelProperty(name = "createUser", value = "创建人")
    @SaturnColumn(description = "创建人",nullable = false)
    private String createUser;

    /**
     * 创建时间
     */
    @ApiModelProperty(name = "createTime",value = "创建时间")
    @SaturnColumn(description = "创建时间",nullable = false)
    private Date createTime = new Date();

    public RoleVo getRoleVo() {
        return roleVo;
    }

    /**
     * Per the relation annotation the link is one-to-one; the reference is stored as given.
     */
    public void setRoleVo(RoleVo roleVo) {
        this.roleVo = roleVo;
    }

    public Integer getDeleteFlag() {
        return deleteFlag;
    }

    /**
     * Documented values are 0 for not deleted and 1 for deleted, but the setter accepts any
     * Integer, including null.
     */
    public void setDeleteFlag(Integer deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * The field defaults to the moment the object is constructed; passing null here clears it even
     * though the column is marked non-nullable.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
