/*
 * Holds one settings record giving the cardinality between users and groups, users and
 * organizations, users and positions, and organizations and positions, each stored as an Integer
 * code, plus a project name. It extends UuidEntity rather than a Vo base class. Each accessor
 * passes its value through unchanged, with no range check.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 用户和分组，用户和组织机构，用户和岗位，组织机构和岗位之间的关联
 *
 */
@ApiModel(value = "UserMappingVo", description = "用户关联设置")
public class UserMappingVo extends UuidEntity {

    /**
     * Fixed serialization version; changing it breaks deserializing older records.
     */
    private static final long serialVersionUID = 2662751725141467991L;

    /**
     * 用户和分组的关系
     * 0：多对多
     * 1：多对一
     * 2：一对多
     * 3：一对一
     */
    @ApiModelProperty("用户和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一")
    @SaturnColumn(description = "用户和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一")
    private Integer userGroupRelation;
    /**
     * 用户和组织的关系
     * 0：多对多
     * 1：多对一
     * 2：一对多
     * 3：一对一
     */
    @ApiModelProperty("用户和组织的关系 0：多对多，1：多对一，2：一对多，3：一对一")
    @SaturnColumn(description = "用户和组织的关系 0：多对多，1：多对一，2：一对多，3：一对一")
    private Integer userOrgRelation;
    /**
     * 用户和岗位的关系
     * 0：多对多
     * 1：多对一
     * 2：一对多
     * 3：一对一
     */
    @ApiModelProperty("用户和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一")
    @SaturnColumn(description = "用户和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一")
    private Integer userPositionRelation;
    /**
     * 组织和岗位的关系
     * 2：一对多
     * 3：一对一
     */
    @ApiModelProperty("组织机构和岗位的关系 2：一对多，3：一对一")
    @SaturnColumn(description = "组织机构和岗位的关系 2：一对多，3：一对一")
    private Integer orgPositionRelation;
    /**
     * 项目名称
     */
    @ApiModelProperty(name = "projectName", value = "projectName")
    @SaturnColumn(description = "项目名称")
    private String projectName;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * May return null when the relation was never set, so callers must handle null as well as the
     * documented codes.
     */
    public Integer getUserGroupRelation() {
        return userGroupRelation;
    }

    /**
     * For example, 3 records a one-to-one relation. An undocumented value such as 4 is stored just
     * the same.
     */
    public void setUserGroupRelation(Integer userGroupRelation) {
        this.userGroupRelation = userGroupRelation;
    }

    public Integer getUserOrgRelation() {
        return userOrgRelation;
    }

    /**
     * Same code scheme as the group relation, and equally unchecked.
     */
    public void setUserOrgRelation(Integer userOrgRelation) {
        this.userOrgRelation = userOrgRelation;
    }

    public Integer getUserPositionRelation() {
        return userPositionRelation;
    }

    public void setUserPositionRelation(Integer userPositionRelation) {
        this.userPositionRelation = userPositionRelation;
    }

    public Integer getOrgPositionRelation() {
        return orgPositionRelation;
    }

    /**
     * Only codes 2 and 3 are documented for this pair, but the setter accepts any Integer.
     */
    public void setOrgPositionRelation(Integer orgPositionRelation) {
        this.orgPositionRelation = orgPositionRelation;
    }
}
