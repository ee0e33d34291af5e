/*
 * Records one import job in engine_form_details_import_box: the uploaded file, the templates
 * involved, who ran it and when, and the row counts and error file it produced. Like the export
 * record it is passive state. It adds creator and createTime beside executor and the execute
 * times. It also keeps three file locations (uploaded, template and error file) and a btnCode next
 * to the list template fields.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * FormDetailsImportBoxEntity
 */
@Entity
@Table(name = "engine_form_details_import_box")
public class FormDetailsImportBoxEntity extends UuidEntity {

	private static final long serialVersionUID = 24106723336397L;

	@Column(name = "executor")
	private String executor;

	@Column(name = "execute_start_time")
	private Date executeStartTime;

	/**
	 * An Integer, unlike the export record's int. A row can have no result yet, and a NULL column
	 * loads as null. Callers that unbox it must check for null first.
	 */
	@Column(name = "execute_result")
	private Integer executeResult;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "execute_end_time")
	private Date executeEndTime;

	/**
	 * Starts false and is exposed as getDelete and setDelete, the same as in the export record.
	 */
	@Column(name = "is_delete")
	private boolean isDelete;

	@Column(name = "create_time")
	private Date createTime;

	@Column(name = "creator")
	private String creator;

	/**
	 * The three counters are primitive ints that start at 0 and are set independently. The class
	 * does not enforce successNum + failedNum == totalNum: 8 successes, 2 failures and a total of
	 * 10 agree only if the writer sets all three. A NULL in any of these columns cannot be loaded.
	 */
	@Column(name = "success_num")
	private int successNum;

	@Column(name = "failed_num")
	private int failedNum;

	@Column(name = "total_num")
	private int totalNum;

	/**
	 * The error file name and its relative location are separate columns. They parallel fileName
	 * and relativeLocal for the uploaded file, and templateFileName and templateFileRelativeLocal
	 * for the template file.
	 */
	@Column(name = "error_file_name")
	private String errorFileName;

	@Column(name = "error_file_relative_local")
	private String errorFileRelativeLocal;

	/**
	 * Held apart from fileName, so the two names can differ.
	 */
	@Column(name = "original_file_name")
	private String originalFileName;

	@Column(name = "template_version")
	private String templateVersion;

	@Column(name = "relative_local")
	private String relativeLocal;

	@Column(name = "template_file_relative_local")
	private String templateFileRelativeLocal;

	@Column(name = "template_file_name")
	private String templateFileName;

	@Column(name = "template_code")
	private String templateCode;

	/**
	 * A plain string; it is not checked against any class when mapped.
	 */
	@Column(name = "process_class_name")
	private String processClassName;

	@Column(name = "file_name")
	private String fileName;

	/**
	 * A String, not a number: sizes are stored as whatever text the writer supplies, so sorting or
	 * summing them needs parsing first.
	 */
	@Column(name = "file_size")
	private String fileSize;

	@Column(name = "template_name")
	private String templateName;

	/**
	 * Sits beside the list template code and version. All are separate strings with no foreign key
	 * to ListTemplateEntity.
	 */
	@Column(name = "btn_code")
	private String btnCode;

	@Column(name = "list_template_name")
	private String listTemplateName;

	@Column(name = "list_template_code")
	private String listTemplateCode;

	@Column(name = "list_template_version")
	private String listTemplateVersion;

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public Date getExecuteStartTime() {
		return executeStartTime;
	}

	public void setExecuteStartTime(Date executeStartTime) {
		this.executeStartTime = executeStartTime;
	}

	public Integer getExecuteResult() {
		return executeResult;
	}

	public void setExecuteResult(Integer executeResult) {
		this.executeResult = executeResult;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public Date getExecuteEndTime() {
		return executeEndTime;
	}

	public void setExecuteEndTime(Date executeEndTime) {
		this.executeEndTime = executeEndTime;
	}

	public boolean getDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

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

	public int getSuccessNum() {
		return successNum;
	}

	public void setSuccessNum(int successNum) {
		this.successNum = successNum;
	}

	public int getFailedNum() {
		return failedNum;
	}

	public void setFailedNum(int failedNum) {
		this.failedNum = failedNum;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public String getErrorFileName() {
		return errorFileName;
	}

	public void setErrorFileName(String errorFileName) {
		this.errorFileName = errorFileName;
	}

	public String getErrorFileRelativeLocal() {
		return errorFileRelativeLocal;
	}

	public void setErrorFileRelativeLocal(String errorFileRelativeLocal) {
		this.errorFileRelativeLocal = errorFileRelativeLocal;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getTemplateVersion() {
		return templateVersion;
	}

	public void setTemplateVersion(String templateVersion) {
		this.templateVersion = templateVersion;
	}

	public String getRelativeLocal() {
		return relativeLocal;
	}

	public void setRelativeLocal(String relativeLocal) {
		this.relativeLocal = relativeLocal;
	}

	public String getTemplateFileRelativeLocal() {
		return templateFileRelativeLocal;
	}

	public void setTemplateFileRelativeLocal(String templateFileRelativeLocal) {
		this.templateFileRelativeLocal = templateFileRelativeLocal;
	}

	public String getTemplateFileName() {
		return templateFileName;
	}

	public void setTemplateFileName(String templateFileName) {
		this.templateFileName = templateFileName;
	}

	public String getTemplateCode() {
		return templateCode;
	}

	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}

	public String getProcessClassName() {
		return processClassName;
	}

	public void setProcessClassName(String processClassName) {
		this.processClassName = processClassName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getBtnCode() {
		return btnCode;
	}

	public void setBtnCode(String btnCode) {
		this.btnCode = btnCode;
	}

	public String getListTemplateName() {
		return listTemplateName;
	}

	public void setListTemplateName(String listTemplateName) {
		this.listTemplateName = listTemplateName;
	}

	public String getListTemplateCode() {
		return listTemplateCode;
	}

	public void setListTemplateCode(String listTemplateCode) {
		this.listTemplateCode = listTemplateCode;
	}

	public String getListTemplateVersion() {
		return listTemplateVersion;
	}

	public void setListTemplateVersion(String listTemplateVersion) {
		this.listTemplateVersion = listTemplateVersion;
	}
}
