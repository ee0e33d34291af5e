/*
 * JPA entity holding the error details for one failed row: its row number, message and project
 * name. The entity is tied to its owning FormDetailsImportBoxEntity through a required, lazily
 * fetched foreign key. Swagger and Saturn annotations sit alongside the JPA column mappings.
 */
package com.torvevio.platform.kuiper.entity;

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
 * 该功能模型用于记录，基于列表模板的批量业务数据导入详细错误信息
 *
 */
@Entity
@Table(name = "engine_form_details_import_box_details")
@ApiModel(value = "FormDetailsImportBoxDetailsEntity", description = "该功能模型用于记录，基于列表模板的批量业务数据导入详细错误信息")
@org.hibernate.annotations.Table(appliesTo = "engine_form_details_import_box_details", comment = "该功能模型用于记录，基于列表模板的批量业务数据导入详细错误信息")
public class FormDetailsImportBoxDetailsEntity extends UuidEntity {

	private static final long serialVersionUID = 8213636805778161890L;

	
	/**
	 * A primitive int, so an unset value persists as 0 and never as null.
	 */
	@Column(name = "row_num", nullable = false, columnDefinition = "int(11) COMMENT '错误数据行数'")
	@SaturnColumn(description = "错误数据行数")
	private int rowNum;
	
	@Column(name = "error_msg", columnDefinition = "varchar(2000) COMMENT '错误信息'")
	@SaturnColumn(description = "")
	private String errorMsg;

	/**
	 * With lazy fetching the parent is loaded only on access, which needs an open persistence
	 * session. The join column forbids null, so set the parent before persisting.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "form_details_import_box_id", nullable = false)
	@SaturnColumn(description = "")
	private FormDetailsImportBoxEntity formDetailsImportBoxEntity;
	
	/**
	 * nullable = false makes a null project name fail on save; the '' default applies only to
	 * inserts that omit the column.
	 */
	@ApiModelProperty("当前项目名工程名")
	@Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' comment '工程名'")
	@SaturnColumn(description = "")
	private String projectName;
	
	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public int getRowNum() {
		return rowNum;
	}

	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public FormDetailsImportBoxEntity getFormDetailsImportBoxEntity() {
		return formDetailsImportBoxEntity;
	}

	public void setFormDetailsImportBoxEntity(FormDetailsImportBoxEntity formDetailsImportBoxEntity) {
		this.formDetailsImportBoxEntity = formDetailsImportBoxEntity;
	}

}
