/*
 * Maps engine_form_instance_activity_log, a row attached to one instance activity. It records who
 * created it and when, a relative path and file name, and two service values stored as text. It
 * has a single lazy @ManyToOne to InstanceActivityEntity, which has no matching collection, so the
 * logs for an activity are found by querying this entity.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * InstanceActivityLogEntity
 */
@Entity
@Table(name = "engine_form_instance_activity_log")
public class InstanceActivityLogEntity extends UuidEntity {

	private static final long serialVersionUID = 31781355959800L;

	@Column(name = "create_time")
	private Date createTime;

	@Column(name = "creator")
	private String creator;

	/**
	 * Lazy: reading the activity's fields after the persistence context closes fails. Load it
	 * inside the transaction or fetch it with a join.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "instance_activity_id")
	private InstanceActivityEntity instanceActivity;

	@Column(name = "relative_path")
	private String relativePath;

	@Column(name = "file_name")
	private String fileName;

	@Column(name = "project_name")
	private String projectName;

	/**
	 * Both service values are stored unchecked; the entity never resolves or calls them.
	 */
	@Column(name = "query_details_service")
	private String queryDetailsService;

	@Column(name = "update_details_service")
	private String updateDetailsService;

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public InstanceActivityEntity getInstanceActivity() {
		return instanceActivity;
	}

	public void setInstanceActivity(InstanceActivityEntity instanceActivity) {
		this.instanceActivity = instanceActivity;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getQueryDetailsService() {
		return queryDetailsService;
	}

	public void setQueryDetailsService(String queryDetailsService) {
		this.queryDetailsService = queryDetailsService;
	}

	public String getUpdateDetailsService() {
		return updateDetailsService;
	}

	public void setUpdateDetailsService(String updateDetailsService) {
		this.updateDetailsService = updateDetailsService;
	}
}
