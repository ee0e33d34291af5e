/*
 * JPA entity for engine_form_template_import_analysis_item, holding one template's result within a
 * migration import pre-analysis. Each item points to its parent
 * TemplateMigrateImportAnalysisEntity through a lazy many-to-one on
 * template_import_migrate_analysis_id. It stores the template's code, name, version, type (1 form,
 * 2 list), a status (1 new, 2 update, 3 error) and a feedback message. migrateStatus starts at 1
 * and message at an empty string, so a fresh item already satisfies those two NOT NULL columns.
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
 * 表单模板迁移新增时分析结果记录表
 */
@ApiModel(value = "TemplateMigrateImportAnalysisItemEntity", description = "表单数据迁移任务预分析结果明细（每个模板分析结果）")
@Entity
@Table(name = "engine_form_template_import_analysis_item")
public class TemplateMigrateImportAnalysisItemEntity extends UuidEntity {

	/**
	 * Fixed serialization version identifier; altering it breaks deserialization of earlier
	 * serialized items.
	 */
	private static final long serialVersionUID = 240560919859110078L;

	/**
	 * 关联的迁移任务分析结果
	 */
	@ApiModelProperty(name = "templateMigrateImportAnalysisEntity", value = "关联的迁移任务分析结果")
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "template_import_migrate_analysis_id", columnDefinition = "varchar(255) COMMENT '关联的迁移任务分析结果'")
	@SaturnColumn(description = "关联的迁移任务分析结果")
	private TemplateMigrateImportAnalysisEntity analysisEntity;

	/**
	 * 编号
	 */
	@Column(name = "code", nullable = false, columnDefinition = "varchar(255) COMMENT '编号'")
	@SaturnColumn(description = "编号")
	@ApiModelProperty(name = "code", value = "编号", required = true)
	private String code;

	/**
	 * 模板名称
	 */
	@ApiModelProperty(name = "name", value = "模板名，例如付款申请表", required = true)
	@Column(name = "name", length = 128, nullable = false, columnDefinition = "varchar(255) COMMENT '模板名'")
	@SaturnColumn(description = "模板名")
	private String name;

	/**
	 * 当前迁移版本
	 */
	@ApiModelProperty(name = "cversion", value = "表单模板在表单引擎中，相同的表单模板编号有不同的版本信息", required = true)
	@Column(name = "cversion", length = 64, nullable = false, columnDefinition = "varchar(255) COMMENT '表单模板在表单引擎中，相同的表单模板编号有不同的版本信息'")
	@SaturnColumn(description = "不同的版本信息")
	private String cversion;

	/**
	 * 类型：1：表单，2：列表
	 */
	@Column(name = "from_type", nullable = false, columnDefinition = "int(11) COMMENT '模板类型：1：表单，2：列表'")
	@SaturnColumn(description = "类型：1：表单，2：列表")
	@ApiModelProperty(name = "formType", value = "类型：1：表单，2：列表", required = true)
	private Integer formType;

	/**
	 * 模板预插入状态：1:新增，2:更新 3:错误 
	 */
	@Column(name = "migrate_status", nullable = false, columnDefinition = "int(11) COMMENT '模板预插入状态：1:新增，2:更新，3:错误 '")
	@SaturnColumn(description = "模板预插入状态：1:新增，2:更新，3:错误")
	@ApiModelProperty(name = "migrateStatus", value = "模板预插入状态：1:新增，2:更新，3:错误", required = true)
	private Integer migrateStatus = 1;

	/**
	 * 检测内容反馈信息（包含覆盖，错误等提示）
	 */
	@Column(name = "message", length = 255, nullable = false, columnDefinition = "varchar(255) COMMENT '检测内容反馈信息（包含覆盖，错误等提示）'")
	@ApiModelProperty(name = "message", value = "检测内容反馈信息（包含覆盖，错误等提示）", required = true)
	@SaturnColumn(description = "检测内容反馈信息（包含覆盖，错误等提示）")
	private String message = "";

	/**
	 * Lazily fetched, so the parent may be a proxy that needs an open persistence context to read.
	 */
	public TemplateMigrateImportAnalysisEntity getAnalysisEntity() {
		return analysisEntity;
	}

	/**
	 * Sets the parent analysis whose id goes into template_import_migrate_analysis_id; that join
	 * column is not declared non-nullable.
	 */
	public void setAnalysisEntity(TemplateMigrateImportAnalysisEntity analysisEntity) {
		this.analysisEntity = analysisEntity;
	}

	public String getCode() {
		return code;
	}

	/**
	 * NOT NULL column; per the cversion description the same code can exist in several versions.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	/**
	 * The columnDefinition drives generated DDL, so the column is varchar(255) even though length
	 * says 128.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getCversion() {
		return cversion;
	}

	/**
	 * Together with code, distinguishes versions of one template.
	 */
	public void setCversion(String cversion) {
		this.cversion = cversion;
	}

	public Integer getFormType() {
		return formType;
	}

	/**
	 * Stored in the from_type column; 1 means form, 2 means list.
	 */
	public void setFormType(Integer formType) {
		this.formType = formType;
	}

	public Integer getMigrateStatus() {
		return migrateStatus;
	}

	/**
	 * Replaces the default 1 (new) with 2 (update) or 3 (error); null would violate the NOT NULL
	 * column.
	 */
	public void setMigrateStatus(Integer migrateStatus) {
		this.migrateStatus = migrateStatus;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Overrides the empty-string default with overwrite or error hints; null fails the NOT NULL
	 * column on save.
	 */
	public void setMessage(String message) {
		this.message = message;
	}
}
