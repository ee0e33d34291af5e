/*
 * Links one horizontal rule to one relation ID string in engine_dataview_auth_horizontal_relation
 * and holds the foreign key that DataAuthHorizontalEntity.authRelations is mapped by. The unique
 * constraint on auth_horizontal and auth_relation_id lets each ID string appear once per
 * horizontal rule. The relation field is transient, so it is neither stored nor loaded and is null
 * after a fetch until set.
 */
package com.torvevio.platform.core.entity.dauth;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * 横向数据权限之领域定义
 *
 */
@Entity
@Table(name = "engine_dataview_auth_horizontal_relation", uniqueConstraints = {
		@UniqueConstraint(columnNames = { "auth_horizontal", "auth_relation_id" }) })
@org.hibernate.annotations.Table(appliesTo = "engine_dataview_auth_horizontal_relation", comment = "横向权限之权限领域")
public class DataAuthHorizontalRelationEntity extends UuidEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * 对应的权限
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "auth_horizontal", nullable = false, columnDefinition = "varchar(255) COMMENT '横向数据权限'")
	@SaturnColumn(description = "横向数据权限")
	private DataAuthHorizontalEntity authHorizontal;

	/**
	 * 权限领域ID
	 */
	@Column(name = "auth_relation_id", nullable = false, columnDefinition = "varchar(255) COMMENT '横向权限领域'")
	@SaturnColumn(description = "横向权限领域")
	private String authRelationIds;

	/**
	 * 排序字段
	 */
	@Column(name = "sort_index", nullable = false, columnDefinition = "int(11) COMMENT '排序字段'")
	@SaturnColumn(description = "横向权限排序")
	private Integer sortIndex;

	// Transient: exists only in memory, so anything put here is lost when the entity is reloaded.
	@Transient
	@SaturnColumn(description = "横向权限领域数据")
	private UuidVo relation;

	/**
	 * 工程名
	 */
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' comment '工程名'")
	@SaturnColumn(description = "工程名")
	private String projectName;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public DataAuthHorizontalEntity getAuthHorizontal() {
		return authHorizontal;
	}

	public void setAuthHorizontal(DataAuthHorizontalEntity authHorizontal) {
		this.authHorizontal = authHorizontal;
	}

	public String getAuthRelationIds() {
		return authRelationIds;
	}

	// Stored as one string in the auth_relation_id column, limited by the column to 255
	// characters; a second row with the same string under the same horizontal rule breaks the
	// unique constraint.
	public void setAuthRelationIds(String authRelationIds) {
		this.authRelationIds = authRelationIds;
	}

	public Integer getSortIndex() {
		return sortIndex;
	}

	// Orders this row inside the parent's authRelations set, which is loaded ordered by
	// sort_index.
	public void setSortIndex(Integer sortIndex) {
		this.sortIndex = sortIndex;
	}

	public UuidVo getRelation() {
		return relation;
	}

	public void setRelation(UuidVo relation) {
		this.relation = relation;
	}

}
