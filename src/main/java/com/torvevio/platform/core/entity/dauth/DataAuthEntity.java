/*
 * Maps one data permission to the engine_dataview_auth table and ties a name and a unique code to
 * one data view and to four ordered child sets: pre-rules, horizontal rules, vertical rules and
 * interceptors. Every child set is declared mappedBy "dataAuth", so the child's own dataAuth field
 * decides what is stored, and adding to a set here writes nothing by itself. All associations are
 * lazy, so reading them outside an open persistence context can fail to load.
 */
package com.torvevio.platform.core.entity.dauth;

import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.UuidOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * 数据权限模型
 *
 */
@Entity
@ApiModel("数据权限模型")
@Table(name = "engine_dataview_auth")
@org.hibernate.annotations.Table(appliesTo = "engine_dataview_auth", comment = "数据权限信息")
public class DataAuthEntity extends UuidOpEntity {
	private static final long serialVersionUID = -7376770930136929012L;

	/**
	 * 数据权限定义对应的视图对象
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "data_view", columnDefinition = "varchar(255) COMMENT '对应的数据视图'")
	@SaturnColumn(description = "对应的视图")
	private DataViewEntity dataView;

	/**
	 * Unlike name and code, this column is not marked nullable=false, so a permission may be
	 * stored without it.
	 */
	@ApiModelProperty(name = "serivceableName")
	@Column(name = "serivceable_name", columnDefinition = "varchar(255) COMMENT '对应的服务源'")
	@SaturnColumn(description = "对应的服务源")
	private String serivceableName;

	/**
	 * 权限名称
	 */
	@SaturnColumn(description = "权限名称")
	@ApiModelProperty("权限名称")
	@Column(name = "name", nullable = false, columnDefinition = "varchar(255) COMMENT '权限名称'")
	private String name;

	/**
	 * 权限编码
	 */
	@SaturnColumn(description = "权限编码")
	@ApiModelProperty("权限编码")
	@Column(name = "code", nullable = false, unique = true, columnDefinition = "varchar(255) COMMENT '权限编码'")
	private String code;

	/**
	 * 前置规则
	 */
	@OrderBy("sort_index")
	@SaturnColumn(description = "前置规则")
	@ApiModelProperty("前置规则")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "dataAuth")
	private Set<DataAuthPreRuleEntity> preAuths;

	/**
	 * 横向权限
	 */
	@OrderBy("sort_index")
	@SaturnColumn(description = "横向权限")
	@ApiModelProperty("横向权限")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "dataAuth")
	private Set<DataAuthHorizontalEntity> horizontalAuths;

	/**
	 * 竖向权限
	 */
	@OrderBy("sort_index")
	@SaturnColumn(description = "竖向权限")
	@ApiModelProperty("竖向权限")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "dataAuth")
	private Set<DataAuthVerticalEntity> verticalAuths;

	/**
	 * 拦截器
	 */
	@OrderBy("sort")
	@SaturnColumn(description = "拦截器")
	@ApiModelProperty("拦截器")
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "dataAuth")
	private Set<DataAuthInterceptorEntity> interceptors;

	/**
	 * 工程名
	 */
	@ApiModelProperty("当前项目名工程名")
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' comment '工程名'")
	@SaturnColumn(description = "工程名")
	private String projectName;

	public String getSerivceableName() {
		return serivceableName;
	}

	public void setSerivceableName(String serivceableName) {
		this.serivceableName = serivceableName;
	}

	/**
	 * Returns the field itself, not a copy; on an instance built with new and never set it is
	 * null, because the field has no initializer. When loaded, the set comes back ordered by the
	 * children's sort_index.
	 */
	public Set<DataAuthPreRuleEntity> getPreAuths() {
		return preAuths;
	}

	public void setPreAuths(Set<DataAuthPreRuleEntity> preAuths) {
		this.preAuths = preAuths;
	}

	public String getProjectName() {
		return projectName;
	}

	/**
	 * The column is declared not null, so this must be set before saving; the column's default of
	 * '' only applies when an insert leaves the column out.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public DataViewEntity getDataView() {
		return dataView;
	}

	/**
	 * The join column is nullable by default, so a permission can exist without a data view.
	 */
	public void setDataView(DataViewEntity dataView) {
		this.dataView = dataView;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	/**
	 * Because the column is declared unique, two permissions with the same code cannot both be
	 * stored; the clash shows up when changes are flushed, not in this setter.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	public Set<DataAuthHorizontalEntity> getHorizontalAuths() {
		return horizontalAuths;
	}

	public void setHorizontalAuths(Set<DataAuthHorizontalEntity> horizontalAuths) {
		this.horizontalAuths = horizontalAuths;
	}

	public Set<DataAuthVerticalEntity> getVerticalAuths() {
		return verticalAuths;
	}

	public void setVerticalAuths(Set<DataAuthVerticalEntity> verticalAuths) {
		this.verticalAuths = verticalAuths;
	}

	public Set<DataAuthInterceptorEntity> getInterceptors() {
		return interceptors;
	}

	/**
	 * The interceptors set is ordered by the child's sort column, not sort_index like the other
	 * three child sets.
	 */
	public void setInterceptors(Set<DataAuthInterceptorEntity> interceptors) {
		this.interceptors = interceptors;
	}

}
