/*
 * Maps a page flow row in engine_form_page_flow, the parent of PageEntity rows linked through
 * their page_flow_id column. It mixes persisted audit columns (times plus creator and modifier
 * strings) with two UserVo fields that are never stored. It also holds project, file and path
 * columns and the flow content as text. The pages set is the inverse side, so membership is
 * changed by setting each page's pageFlow.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.user.common.vo.UserVo;
import java.util.Date;
import java.util.Set;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * PageFlowEntity
 */
@Entity
@Table(name = "engine_form_page_flow")
public class PageFlowEntity extends UuidEntity {

	private static final long serialVersionUID = 30979820088924L;

	/**
	 * No callback in this class fills createTime or modifyTime; they keep whatever the setters
	 * were given.
	 */
	@Column(name = "create_time")
	private Date createTime;

	@Column(name = "modify_time")
	private Date modifyTime;

	/**
	 * Transient, so these fields are never read from or written to the table. A loaded flow has
	 * null createUser and modifyUser until something sets them, and nothing here keeps them in
	 * step with the creator and modifier columns.
	 */
	@Transient
	private UserVo createUser;

	@Transient
	private UserVo modifyUser;

	@Column(name = "creator")
	private String creator;

	@Column(name = "modifier")
	private String modifier;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "file_name")
	private String fileName;

	@Column(name = "relative_path")
	private String relativePath;

	@Column(name = "page_flow_content")
	private String pageFlowContent;

	/**
	 * Lazy inverse collection mapped by PageEntity.pageFlow. Reading it after the persistence
	 * context closes may fail, and replacing the set does not re-parent pages in the database.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "pageFlow")
	private Set<PageEntity> pages;

	@Column(name = "name")
	private String name;

	@Column(name = "code")
	private String code;

	/**
	 * Counts are kept as strings, so comparing or ordering them as text is lexical, for example
	 * "10" comes before "9". They must be parsed before any arithmetic.
	 */
	@Column(name = "page_count")
	private String pageCount;

	@Column(name = "line_count")
	private String lineCount;

	@Column(name = "comment")
	private String comment;

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public UserVo getCreateUser() {
		return createUser;
	}

	public void setCreateUser(UserVo createUser) {
		this.createUser = createUser;
	}

	public UserVo getModifyUser() {
		return modifyUser;
	}

	public void setModifyUser(UserVo modifyUser) {
		this.modifyUser = modifyUser;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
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

	public String getPageFlowContent() {
		return pageFlowContent;
	}

	public void setPageFlowContent(String pageFlowContent) {
		this.pageFlowContent = pageFlowContent;
	}

	public Set<PageEntity> getPages() {
		return pages;
	}

	public void setPages(Set<PageEntity> pages) {
		this.pages = pages;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getPageCount() {
		return pageCount;
	}

	public void setPageCount(String pageCount) {
		this.pageCount = pageCount;
	}

	public String getLineCount() {
		return lineCount;
	}

	public void setLineCount(String lineCount) {
		this.lineCount = lineCount;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
