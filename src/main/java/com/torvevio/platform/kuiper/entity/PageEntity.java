/*
 * Maps a form page row in engine_form_page, inheriting from UuidEntity, and places the page
 * between a page flow and its page events. The page_flow_id foreign key is owned here through
 * pageFlow. The events set is the inverse side kept by PageEventEntity.page, so a page is linked
 * to its flow only by setting pageFlow.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * PageEntity
 */
@Entity
@Table(name = "engine_form_page")
public class PageEntity extends UuidEntity {

	private static final long serialVersionUID = 22635979296252L;

	@Column(name = "page_content")
	private String pageContent;

	/**
	 * Lazy many-to-one, so the flow is fetched on first access, which needs an open persistence
	 * context. A null pageFlow stores a null page_flow_id.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "page_flow_id")
	private PageFlowEntity pageFlow;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "file_name")
	private String fileName;

	@Column(name = "relative_path")
	private String relativePath;

	/**
	 * Inverse side mapped by PageEventEntity.page. Adding an event here alone writes nothing,
	 * since page_id is filled from each event's own page field.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "page")
	private Set<PageEventEntity> events;

	@Column(name = "code")
	private String code;

	@Column(name = "name")
	private String name;

	public String getPageContent() {
		return pageContent;
	}

	public void setPageContent(String pageContent) {
		this.pageContent = pageContent;
	}

	public PageFlowEntity getPageFlow() {
		return pageFlow;
	}

	public void setPageFlow(PageFlowEntity pageFlow) {
		this.pageFlow = pageFlow;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public Set<PageEventEntity> getEvents() {
		return events;
	}

	public void setEvents(Set<PageEventEntity> events) {
		this.events = events;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
