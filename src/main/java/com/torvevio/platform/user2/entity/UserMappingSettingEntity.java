/*
 * Holds one set of relation settings, keyed by the inherited UuidEntity identity rather than by a
 * tenant base class. The settings record, as integer codes, how users relate to groups,
 * organisations and positions, and how organisations relate to positions. The class only stores
 * the codes; interpreting them is left to callers.
 */
package com.torvevio.platform.user2.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 用户的关联设定
 * 
 *
 */
@Entity
@Table(name = "engine_user_mapping_setting")
@ApiModel(value = "UserMappingSettingEntity", description = "用户的关联设定")
public class UserMappingSettingEntity extends UuidEntity {

	private static final long serialVersionUID = 2662751725141467991L;

	/**
	 * Codes for this field and the next two follow the column comments: 0 many-to-many, 1
	 * many-to-one, 2 one-to-many, 3 one-to-one. Nothing here rejects other values.
	 */
	@ApiModelProperty(value = "用户和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	@SaturnColumn(description = "用户和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	@Column(
		name = "user_group_relation",
		nullable = false,
		columnDefinition = "int(11) default 0 COMMENT '用户和分组的关系 0：多对多，1：多对一，2：一对多，3：一对一'")
	private Integer userGroupRelation;

	/**
	 * The database default of 0 applies only when an insert omits this column. Because the column
	 * is NOT NULL, a null sent from the entity is refused rather than replaced by the default.
	 */
	@ApiModelProperty(value = "用户和组织的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	@SaturnColumn(description = "用户和组织的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	@Column(
			name = "user_org_relation",
			nullable = false,
			columnDefinition = "int(11) default 0 COMMENT '用户和组织的关系 0：多对多，1：多对一，2：一对多，3：一对一'")
	private Integer userOrgRelation;

	@ApiModelProperty(value = "用户和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	@SaturnColumn(description = "用户和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一")
	@Column(
			name = "user_position_relation",
			nullable = false,
			columnDefinition = "int(11) default 0 COMMENT '用户和岗位的关系 0：多对多，1：多对一，2：一对多，3：一对一'")
	private Integer userPositionRelation;

	/**
	 * Only codes 2 (one-to-many, the default) and 3 (one-to-one) are listed for the
	 * organisation-to-position relation, and the same default rule as the user columns applies.
	 */
	@ApiModelProperty(value = "组织机构和岗位的关系 2：一对多，3：一对一")
	@SaturnColumn(description = "组织机构和岗位的关系 2：一对多，3：一对一")
	@Column(
			name = "org_position_relation",
			nullable = false,
			columnDefinition = "int(11) default 2 COMMENT '组织机构和岗位的关系 2：一对多，3：一对一'")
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
