/*
 * A JPA entity that maps one row of engine_form_instance_item_import, a log of detail-item imports
 * and exports for form instances, and inherits its identifier from UuidEntity. Every field is a
 * plain column with no mapped relations, and each accessor only reads or writes its field. Three
 * columns are declared not null: template_item_id, operator and excel_name. A caller must set all
 * three before the row is flushed, or the insert is rejected.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;

import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 表单实例 明细项 导入导出日志
 */
@ApiModel("表单实例明细项导入导出日志")
@Entity
@Table(name = "engine_form_instance_item_import")
@org.hibernate.annotations.Table(appliesTo = "engine_form_instance_item_import", comment = "表单实例明细项导入导出日志")
public class InstanceItemImportEntity extends UuidEntity {

	/**
	 * Keep this value unchanged so instances serialized earlier can still be read back.
	 */
	private static final long serialVersionUID = 2223349262151344562L;

	/**
	 * Required at the schema level. It is a plain id string, so no foreign-key check applies.
	 */
	@ApiModelProperty(name = "templateItemId", value = "表单明细模版Id", required = true)
	@Column(name = "template_item_id", nullable = false, columnDefinition = "varchar(255) COMMENT '表单明细模版Id'")
	@SaturnColumn(description = "表单明细模版Id")
	private String templateItemId;

	/**
	 * A nullable Integer, so null means "not recorded" and is distinct from zero.
	 */
	@ApiModelProperty(name = "importNum", value = "导入数量")
	@Column(name = "import_num", columnDefinition = "int(11) COMMENT '导入数量'")
	@SaturnColumn(description = "导入数量")
	private Integer importNum;

	/**
	 * Nullable, and nothing in this class assigns it, so a new row stores null here unless the
	 * caller sets a date.
	 */
	@ApiModelProperty(name = "importDate", value = "导入日期")
	@Column(name = "import_date", columnDefinition = "datetime COMMENT '导入日期'")
	@SaturnColumn(description = "导入日期")
	private Date importDate;

	/**
	 * The operator's account; required before the row is saved.
	 */
	@ApiModelProperty(name = "operator", value = "导入操作者")
	@Column(name = "operator", nullable = false, columnDefinition = "varchar(255) COMMENT '导入操作者'")
	@SaturnColumn(description = "导入操作者")
	private String operator;

	/**
	 * Nullable free text limited to 255 characters by the column definition; nothing here checks
	 * that it is a real path.
	 */
	@ApiModelProperty(name = "uploadPath", value = "上传路径")
	@Column(name = "upload_path", columnDefinition = "varchar(255) COMMENT '上传路径'")
	@SaturnColumn(description = "上传路径")
	private String uploadPath;

	/**
	 * Required, while originalExcelName may stay null.
	 */
	@ApiModelProperty(name = "excelName", value = "EXCEL保存名称", required = true)
	@Column(name = "excel_name", nullable = false, columnDefinition = "varchar(255) COMMENT 'EXCEL保存名称'")
	@SaturnColumn(description = "EXCEL保存名称")
	private String excelName;

	/**
	 * Nullable, so a row can record the saved name without the uploaded one.
	 */
	@ApiModelProperty(name = "originalExcelName", value = "EXCEL原始名称")
	@Column(name = "original_excel_name", columnDefinition = "varchar(255) COMMENT 'EXCEL原始名称'")
	@SaturnColumn(description = "EXCEL原始名称")
	private String originalExcelName;

	/**
	 * Holds the file record's id as a plain string, not a mapped relation, so JPA neither loads
	 * nor checks the referenced file.
	 */
	@ApiModelProperty(name = "ordinaryFileId", value = "EXCEL文件ID")
	@Column(name = "ordinary_file_id", columnDefinition = "varchar(255) COMMENT 'EXCEL文件ID'")
	@SaturnColumn(description = "EXCEL文件ID")
	private String ordinaryFileId;
	
	public String getTemplateItemId() {
		return templateItemId;
	}

	/**
	 * Accepts null, but a null value only fails at flush because the column is not null.
	 */
	public void setTemplateItemId(String templateItemId) {
		this.templateItemId = templateItemId;
	}

	public Integer getImportNum() {
		return importNum;
	}

	public void setImportNum(Integer importNum) {
		this.importNum = importNum;
	}

	public Date getImportDate() {
		return importDate;
	}

	/**
	 * Stores the caller's Date object itself, so changing that object later also changes this
	 * entity's pending value.
	 */
	public void setImportDate(Date importDate) {
		this.importDate = importDate;
	}

	public String getOperator() {
		return operator;
	}

	/**
	 * A null or missing operator passes here and fails only when the row is flushed.
	 */
	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getUploadPath() {
		return uploadPath;
	}

	public void setUploadPath(String uploadPath) {
		this.uploadPath = uploadPath;
	}

	public String getExcelName() {
		return excelName;
	}

	/**
	 * Like the other required columns, a null value is caught only at flush.
	 */
	public void setExcelName(String excelName) {
		this.excelName = excelName;
	}

	public String getOriginalExcelName() {
		return originalExcelName;
	}

	public void setOriginalExcelName(String originalExcelName) {
		this.originalExcelName = originalExcelName;
	}

	public String getOrdinaryFileId() {
		return ordinaryFileId;
	}

	public void setOrdinaryFileId(String ordinaryFileId) {
		this.ordinaryFileId = ordinaryFileId;
	}

	/**
	 * Declared after the accessors, but JPA maps it like the other fields. Its position has no
	 * effect on the column.
	 */
	@ApiModelProperty(name = "projectName", value = "项目名")
	@Column(name = "project_name", columnDefinition = "varchar(255) COMMENT '项目名'")
	@SaturnColumn(description = "项目名")
	private String projectName;

	public String getProjectName() {
		return projectName;
	}

	/**
	 * Nullable and limited to 255 characters; nothing here ties it to any other value in the row.
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
}
