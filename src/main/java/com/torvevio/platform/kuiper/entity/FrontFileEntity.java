/*
 * Maps engine_form_front_file, a file record scoped by project name. It holds a display name, file
 * name and path, a status, a description, a classification and the file's content as a string.
 * Only getters and setters exist, and status and classification values have no meaning inside the
 * class.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * FrontFileEntity
 */
@Entity
@Table(name = "engine_form_front_file")
public class FrontFileEntity extends UuidEntity {

	private static final long serialVersionUID = 3072482539057L;

	@Column(name = "name")
	private String name;

	@Column(name = "file_name")
	private String fileName;

	@Column(name = "file_path")
	private String filePath;

	@Column(name = "create_time")
	private Date createTime;

	/**
	 * A primitive int: a new object starts at 0, and a NULL column cannot be loaded into it.
	 */
	@Column(name = "file_status")
	private int fileStatus;

	@Column(name = "project_name")
	private String projectName;

	/**
	 * Unlike InstanceContextEntity.value, no columnDefinition is given, so generated DDL would use
	 * the provider's default string length.
	 */
	@Column(name = "content")
	private String content;

	@Column(name = "file_desc")
	private String fileDesc;

	@Column(name = "file_classify")
	private String fileClassify;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public int getFileStatus() {
		return fileStatus;
	}

	public void setFileStatus(int fileStatus) {
		this.fileStatus = fileStatus;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFileDesc() {
		return fileDesc;
	}

	public void setFileDesc(String fileDesc) {
		this.fileDesc = fileDesc;
	}

	public String getFileClassify() {
		return fileClassify;
	}

	public void setFileClassify(String fileClassify) {
		this.fileClassify = fileClassify;
	}
}
