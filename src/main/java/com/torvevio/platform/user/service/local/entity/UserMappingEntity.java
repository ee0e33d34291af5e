/*
 * Persistent settings row in table engine_user_mapping that records how users relate to groups,
 * organizations and positions, and how organizations relate to positions. Each of the four Integer
 * fields holds a relation code (0 many-to-many, 1 many-to-one, 2 one-to-many, 3 one-to-one). Each
 * is read and written through a plain getter and setter with no range check, so any integer, or
 * null, can be held in memory until the row is persisted.
 */
package com.torvevio.platform.user.service.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 用户的关联设定实体
 *
 * @Class UserMappingEntity
 **/
@Entity
@Table(name = "engine_user_mapping")
@ApiModel(value = "UserMappingEntity", description = "用户的关联设定")
@org.hibernate.annotations.Table(appliesTo = "engine_user_mapping", comment = "用户的关联设定")
public class UserMappingEntity extends UuidEntity {

    /**
     * Fixed serialization version; changing it makes previously serialized instances unreadable by
     * this class.
     */
    private static final long serialVersionUID = 2662751725141467991L;

    /**
     * The column is declared non-null with a DDL default of 0 (many-to-many), so a row persisted
     * with this field left null is rejected rather than defaulted.
     */
    @ApiModelProperty(value = "用户和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一")
    @Column(name = "user_group_relation", nullable = false, columnDefinition = "int(11) default 0 COMMENT '用户和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一'")
    @SaturnColumn(description = "用户和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一")
    private Integer userGroupRelation;

    @ApiModelProperty(value = "用户和组织的关系 0：多对多，1：多对一，2：一对多，3：一对一")
    @Column(name = "user_org_relation", nullable = false, columnDefinition = "int(11) default 0 COMMENT '用户和组织的关系 0：多对多，1：多对一，2：一对多，3：一对一'")
    @SaturnColumn(description = "用户和组织的关系 0：多对多，1：多对一，2：一对多，3：一对一")
    private Integer userOrgRelation;

    @ApiModelProperty(value = "用户和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一")
    @Column(name = "user_position_relation", nullable = false, columnDefinition = "int(11) default 0 COMMENT '用户和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一'")
    @SaturnColumn(description = "用户和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一")
    private Integer userPositionRelation;

    /**
     * Unlike the three user relations, only codes 2 (one-to-many) and 3 (one-to-one) are
     * documented here, and the DDL default is 2. The setter does not restrict the value to these
     * two codes.
     */
    @ApiModelProperty(value = "组织机构和岗位的关系 2：一对多，3：一对一")
    @Column(name = "org_position_relation", nullable = false, columnDefinition = "int(11) default 2 COMMENT '组织机构和岗位的关系 2：一对多，3：一对一'")
    @SaturnColumn(description = "组织机构和岗位的关系 2：一对多，3：一对一")
    private Integer orgPositionRelation;

    public Integer getUserGroupRelation() {
        return userGroupRelation;
    }

    public void setUserGroupRelation(Integer userGroupRelation) {
        this.userGroupRelation = userGroupRelation;
    }

    public Integer getUserOrgRelation() {
        return userOrgRelation;
    }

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

    public void setOrgPositionRelation(Integer orgPositionRelation) {
        this.orgPositionRelation = orgPositionRelation;
    }
}
