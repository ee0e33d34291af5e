/*
 * Records one interceptor attached to a DataAuthEntity in engine_dataview_auth_interceptor and
 * holds the foreign key that DataAuthEntity.interceptors is mapped by. The interceptor string is
 * read according to classType: per the column comment, 0 means a Java class path and 1 a bean
 * name. The parent loads its interceptors ordered by the sort column.
 */
package com.torvevio.platform.core.entity.dauth;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 数据权限拦截器
 *
 */
@Entity
@ApiModel("数据权限拦截器")
@Table(name = "engine_dataview_auth_interceptor")
@org.hibernate.annotations.Table(appliesTo = "engine_dataview_auth_interceptor", comment = "数据权限拦截器")
public class DataAuthInterceptorEntity extends UuidEntity {

	private static final long serialVersionUID = -9173977570240129834L;

	/**
	 * 数据权限
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "dataview_auth_id", nullable = false, columnDefinition = "varchar(255) COMMENT '数据权限'")
	@SaturnColumn(description = "数据权限")
	private DataAuthEntity dataAuth;

	/**
	 * 拦截器类类型,0:java类路径，1：bean名称
	 */
	@ApiModelProperty("拦截器类类型,0:java类路径，1：bean名称")
	@SaturnColumn(description = "拦截器类类型,0:java类路径，1：bean名称")
	@Column(name = "class_type", nullable = false, columnDefinition = "int(11) default 0 COMMENT '拦截器类类型,0:java类路径，1：bean名称'")
	private Integer classType;

	/**
	 * 拦截器
	 */
	@ApiModelProperty("拦截器")
	@SaturnColumn(description = "拦截器")
	@Column(name = "interceptor", nullable = false, columnDefinition = "varchar(255) COMMENT '拦截器'")
	private String interceptor;

	/**
	 * 排序
	 */
	@ApiModelProperty("排序")
	@SaturnColumn(description = "排序")
	@Column(name = "sort", nullable = false, columnDefinition = "int(11) COMMENT '排序'")
	private Integer sort;

	/**
	 * 工程名
	 */
	@ApiModelProperty("当前项目名工程名")
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' comment '工程名'")
	@SaturnColumn(description = "工程名")
	private String projectName;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public Integer getClassType() {
		return classType;
	}

	/**
	 * The field has no initializer, so a new instance holds null; the column default of 0 only
	 * applies when an insert leaves the column out, and the column is not null.
	 */
	public void setClassType(Integer classType) {
		this.classType = classType;
	}

	public String getInterceptor() {
		return interceptor;
	}

	/**
	 * Holds either a class path or a bean name, chosen by classType; the column is not null and at
	 * most 255 characters.
	 */
	public void setInterceptor(String interceptor) {
		this.interceptor = interceptor;
	}

	public DataAuthEntity getDataAuth() {
		return dataAuth;
	}

	/**
	 * Required: the join column is not null. This side stores the link that the parent's
	 * interceptors set reads.
	 */
	public void setDataAuth(DataAuthEntity dataAuth) {
		this.dataAuth = dataAuth;
	}

	public Integer getSort() {
		return sort;
	}

	/**
	 * Sets the position within the parent's interceptors set, which is ordered ascending by this
	 * value; the column is not null.
	 */
	public void setSort(Integer sort) {
		this.sort = sort;
	}

}
