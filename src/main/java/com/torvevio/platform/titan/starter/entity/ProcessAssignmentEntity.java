/*
 * Maps one row of the engine_process_assignment table: a person assigned to a resource, identified
 * by an assignment value and a display name, with a sort position and two timestamps. The id comes
 * from UuidEntity. Every column here is mapped not null, and no setter or hook in this class fills
 * any field, so callers set each one, timestamps included, before saving. The class holds no logic
 * beyond plain accessors and toString.
 */
package com.torvevio.platform.titan.starter.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 流程模版节点会签人员
 */
@Entity
@Table(name = "engine_process_assignment")
@ApiModel(value = "ProcessAssignmentEntity", description = "流程模版节点会签人员")
@org.hibernate.annotations.Table(appliesTo = "engine_process_assignment", comment = "流程模版节点会签人员")
public class ProcessAssignmentEntity extends UuidEntity {

	private static final long serialVersionUID = 7521439276957013759L;

	/**
	 * 资源ID
	 */
	@ApiModelProperty(name = "resourceId", value = "资源ID", required = true)
	@Column(name = "resource_id", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '资源ID'")
	@SaturnColumn(description = "资源ID")
	private String resourceId;

	/**
	 * 代理人
	 */
	@ApiModelProperty(name = "assignment", value = "代理人", required = true)
	@Column(name = "assignment", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '代理人'")
	@SaturnColumn(description = "代理人")
	private String assignment;

	/**
	 * 代理人名称
	 */
	@ApiModelProperty(name = "assignmentName", value = "代理人名称", required = true)
	@Column(name = "assignment_name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '代理人名称'")
	@SaturnColumn(description = "代理人名称")
	private String assignmentName;

	/**
	 * 排序
	 */
	@ApiModelProperty(name = "sort", value = "排序，顺序排序", required = true)
	@Column(name = "sort", nullable = false, columnDefinition = "int(11) COMMENT '排序，顺序排序'")
	@SaturnColumn(description = "排序，顺序排序")
	private Integer sort;

	/**
	 * 创建时间
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间", required = true)
	@Column(name = "create_time", nullable = false, columnDefinition = "datetime(3) COMMENT '创建时间'")
	@SaturnColumn(description = "创建时间")
	private Date createTime;

	/**
	 * 最后修改时间
	 */
	@ApiModelProperty(name = "modifyTime", value = "最后修改时间", required = true)
	@Column(name = "modify_time", nullable = false, columnDefinition = "datetime(3) COMMENT '最后修改时间'")
	@SaturnColumn(description = "最后修改时间")
	private Date modifyTime;
	
	/**
	 * The empty-string default in the column definition is a database-side default. It does not
	 * populate this field on a new object, which starts as null until setProjectName is called.
	 */
	@ApiModelProperty("项目名")
	@SaturnColumn(description = "项目名")
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' COMMENT '项目名'")
	private String projectName;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getAssignment() {
		return assignment;
	}

	public void setAssignment(String assignment) {
		this.assignment = assignment;
	}

	public String getAssignmentName() {
		return assignmentName;
	}

	public void setAssignmentName(String assignmentName) {
		this.assignmentName = assignmentName;
	}

	/**
	 * Sort is a boxed Integer, so a new entity returns null here until setSort is called, even
	 * though the column is mapped not null.
	 */
	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	/**
	 * Neither timestamp is refreshed automatically. An update path must call setModifyTime itself,
	 * or the stored value stays at whatever was last set.
	 */
	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	@Override
	public String toString() {
		// Prints only the six business fields; projectName and anything inherited from UuidEntity
		// do not appear, so two rows that differ only in project print identically.
		return "ProcessAssignmentEntity{" + "resourceId='" + resourceId + '\'' + ", assignment='" + assignment + '\''
				+ ", assignmentName='" + assignmentName + '\'' + ", sort=" + sort + ", createTime=" + createTime
				+ ", modifyTime=" + modifyTime + '}';
	}
}
