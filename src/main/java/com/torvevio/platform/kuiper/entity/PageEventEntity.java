/*
 * Maps one event row of a page in engine_form_page_event, inheriting from UuidEntity. It owns the
 * page_id foreign key that PageEntity.events reads back.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * PageEventEntity
 */
@Entity
@Table(name = "engine_form_page_event")
public class PageEventEntity extends UuidEntity {

	private static final long serialVersionUID = 21833171578543L;

	@Column(name = "event_content")
	private String eventContent;

	/**
	 * Owning side of the page link: setting this field is what fills page_id on flush. Doing so
	 * does not add the event to the PageEntity's events set in memory.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "page_id")
	private PageEntity page;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "relative_path")
	private String relativePath;

	@Column(name = "file_name")
	private String fileName;

	/**
	 * eventId is a plain text column, and nothing in this class makes it unique or links it to any
	 * other field.
	 */
	@Column(name = "event_id")
	private String eventId;

	public String getEventContent() {
		return eventContent;
	}

	public void setEventContent(String eventContent) {
		this.eventContent = eventContent;
	}

	public PageEntity getPage() {
		return page;
	}

	public void setPage(PageEntity page) {
		this.page = page;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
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

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}
}
