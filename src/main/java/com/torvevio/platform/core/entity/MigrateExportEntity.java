/*
 * Maps a record of one data-migration export to engine_core_migrate_export. It holds the kind of
 * data exported, who exported it and when, the exported items as text, and the project name. The
 * createUser field travels with the object but has no column, so the other fields are the only
 * persisted state.
 */
package com.torvevio.platform.core.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.user.common.vo.UserVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@ApiModel("数据迁移导出记录实体")
@Table(name = "engine_core_migrate_export")
@org.hibernate.annotations.Table(appliesTo = "engine_core_migrate_export", comment = "数据迁移导出记录")
public class MigrateExportEntity extends UuidEntity {

	private static final long serialVersionUID = -4918998693648966109L;

	/**
	 * A plain Integer code whose meanings are listed only in the column definition; nothing here
	 * limits it to those values.
	 */
	@Column(name = "data_type", nullable = false, columnDefinition = "int(11) COMMENT '1:编码规则，2：数据视图，3：全局参数，4：数据字典，5：远端服务源，6：表单模版，7：列表模版，8：全局函数'")
	@ApiModelProperty("数据类型：1:编码规则，2：数据视图，3：全局参数，4：数据字典，5：远端服务源，6：表单模版，7：列表模版，8：全局函数")
	@SaturnColumn(description = "数据类型：1:编码规则，2：数据视图，3：全局参数，4：数据字典，5：远端服务源，6：表单模版，7：列表模版，8：全局函数")
	private Integer dataType;

	@ApiModelProperty("创建者账号")
	@SaturnColumn(description = "创建者账号")
	@Column(name = "creator", nullable = false, columnDefinition = "varchar(255) COMMENT '创建者账号'")
	private String creator;

	/**
	 * datetime(3) keeps milliseconds.
	 */
	@ApiModelProperty("创建时间")
	@SaturnColumn(description = "创建时间")
	@Column(name = "create_time", nullable = false, columnDefinition = "datetime(3) COMMENT '创建时间'")
	private Date createTime;

	/**
	 * This is the one persisted field without nullable = false, so an export may have no item
	 * list. Text longer than 3000 characters will not fit.
	 */
	@ApiModelProperty("导出数据项")
	@SaturnColumn(description = "导出数据项")
	@Column(name = "datas", columnDefinition = "varchar(3000) COMMENT '导出数据项'")
	private String datas;

	/**
	 * Not stored, so after loading from the database this is null until code sets it.
	 */
	@Transient
	@ApiModelProperty("创建用户")
	@SaturnColumn(description = "创建用户")
	private UserVo createUser;

	/**
	 * Required column whose DDL default is an empty string.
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

	public Integer getDataType() {
		return dataType;
	}

	public void setDataType(Integer dataType) {
		this.dataType = dataType;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getDatas() {
		return datas;
	}

	public void setDatas(String datas) {
		this.datas = datas;
	}

	public UserVo getCreateUser() {
		return createUser;
	}

	public void setCreateUser(UserVo createUser) {
		this.createUser = createUser;
	}

}
