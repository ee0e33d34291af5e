/*
 * Maps one analysis result of a template import. It holds counts for templates, lists and
 * front-end files, split into total, created, updated and error figures, plus the item rows that
 * detail them. Each analysis points to its import record through a many-to-one link. Its items
 * point back to it through their analysisEntity field, which is the side that stores the foreign
 * key. Neither association declares a cascade, so the import, the analysis and each item must be
 * saved separately, each with its owning reference set.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Set;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import org.hibernate.annotations.CreationTimestamp;

/**
 * TemplateMigrateImportAnalysisEntity
 */
@Entity
@Table(name = "engine_form_template_import_analysis")
public class TemplateMigrateImportAnalysisEntity extends UuidEntity {

	/**
	 * Serialization version; changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 33855535109182L;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "template_migrate_import_entity_id")
	private TemplateMigrateImportEntity templateMigrateImportEntity;

	/**
	 * Every counter is an Integer wrapper. A count that was never set is stored as NULL rather
	 * than 0, and unboxing it in arithmetic throws a NullPointerException.
	 */
	@Column(name = "template_total_num")
	private Integer templateTotalNum;

	@Column(name = "template_create_num")
	private Integer templateCreateNum;

	@Column(name = "template_update_num")
	private Integer templateUpdateNum;

	@Column(name = "template_error_num")
	private Integer templateErrorNum;

	@Column(name = "list_total_num")
	private Integer listTotalNum;

	@Column(name = "list_create_num")
	private Integer listCreateNum;

	@Column(name = "list_update_num")
	private Integer listUpdateNum;

	@Column(name = "list_error_num")
	private Integer listErrorNum;

	/**
	 * Front-end files keep only created and error counts, with no total or update column beside
	 * them.
	 */
	@Column(name = "front_file_create_num")
	private Integer frontFileCreateNum;

	@Column(name = "front_file_error_num")
	private Integer frontFileErrorNum;

	/**
	 * This is the inverse side, so the mapping never writes through it; the links are stored from
	 * each item's analysisEntity field. The set is null on a new instance until it is assigned or
	 * loaded. Because it is lazy, reading it after its session has closed fails.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "analysisEntity")
	private Set<TemplateMigrateImportAnalysisItemEntity> analysisItemEntities;

	/**
	 * 分析时间（保存时由hibernate写入）
	 */
	@CreationTimestamp
	@Column(name = "create_time")
	private Date createTime;

	public TemplateMigrateImportEntity getTemplateMigrateImportEntity() {
		return templateMigrateImportEntity;
	}

	public void setTemplateMigrateImportEntity(TemplateMigrateImportEntity templateMigrateImportEntity) {
		this.templateMigrateImportEntity = templateMigrateImportEntity;
	}

	public Integer getTemplateTotalNum() {
		return templateTotalNum;
	}

	public void setTemplateTotalNum(Integer templateTotalNum) {
		this.templateTotalNum = templateTotalNum;
	}

	public Integer getTemplateCreateNum() {
		return templateCreateNum;
	}

	public void setTemplateCreateNum(Integer templateCreateNum) {
		this.templateCreateNum = templateCreateNum;
	}

	public Integer getTemplateUpdateNum() {
		return templateUpdateNum;
	}

	public void setTemplateUpdateNum(Integer templateUpdateNum) {
		this.templateUpdateNum = templateUpdateNum;
	}

	public Integer getTemplateErrorNum() {
		return templateErrorNum;
	}

	public void setTemplateErrorNum(Integer templateErrorNum) {
		this.templateErrorNum = templateErrorNum;
	}

	public Integer getListTotalNum() {
		return listTotalNum;
	}

	public void setListTotalNum(Integer listTotalNum) {
		this.listTotalNum = listTotalNum;
	}

	public Integer getListCreateNum() {
		return listCreateNum;
	}

	public void setListCreateNum(Integer listCreateNum) {
		this.listCreateNum = listCreateNum;
	}

	public Integer getListUpdateNum() {
		return listUpdateNum;
	}

	public void setListUpdateNum(Integer listUpdateNum) {
		this.listUpdateNum = listUpdateNum;
	}

	public Integer getListErrorNum() {
		return listErrorNum;
	}

	public void setListErrorNum(Integer listErrorNum) {
		this.listErrorNum = listErrorNum;
	}

	public Integer getFrontFileCreateNum() {
		return frontFileCreateNum;
	}

	public void setFrontFileCreateNum(Integer frontFileCreateNum) {
		this.frontFileCreateNum = frontFileCreateNum;
	}

	public Integer getFrontFileErrorNum() {
		return frontFileErrorNum;
	}

	public void setFrontFileErrorNum(Integer frontFileErrorNum) {
		this.frontFileErrorNum = frontFileErrorNum;
	}

	public Set<TemplateMigrateImportAnalysisItemEntity> getAnalysisItemEntities() {
		return analysisItemEntities;
	}

	public void setAnalysisItemEntities(Set<TemplateMigrateImportAnalysisItemEntity> analysisItemEntities) {
		this.analysisItemEntities = analysisItemEntities;
	}
}
