/*
 * Records one export job in engine_form_details_export_box: who ran it, when it started and ended,
 * its result code, the data view and templates it drew on, and where the produced file lies. The
 * class only holds state; other code fills it through the setters and persists it. The sources are
 * three groups of independent strings with no foreign keys: dataViewCode, the form template (name,
 * version, code) and the list template (name, version, code).
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * FormDetailsExportBoxEntity
 */
@Entity
@Table(name = "engine_form_details_export_box")
public class FormDetailsExportBoxEntity extends UuidEntity {

	private static final long serialVersionUID = 2469710107578L;

	@Column(name = "file_name")
	private String fileName;

	/**
	 * Kept apart from fileName and downloadFileName, and the entity never combines them into a
	 * full path.
	 */
	@Column(name = "relative_local")
	private String relativeLocal;

	@Column(name = "download_file_name")
	private String downloadFileName;

	@Column(name = "execute_end_time")
	private Date executeEndTime;

	/**
	 * A primitive int, unlike the Integer in the import record. A new object starts at 0, and a
	 * NULL in this column cannot be loaded into it.
	 */
	@Column(name = "execute_result")
	private int executeResult;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "execute_start_time")
	private Date executeStartTime;

	@Column(name = "executor")
	private String executor;

	/**
	 * Defaults to false on a new object. The accessors are getDelete and setDelete, so bean
	 * introspection sees a property named delete, not isDelete.
	 */
	@Column(name = "is_delete")
	private boolean isDelete;

	@Column(name = "data_view_code")
	private String dataViewCode;

	/**
	 * exportParam and exportField are stored as opaque strings, and this class never parses them.
	 */
	@Column(name = "export_param")
	private String exportParam;

	@Column(name = "export_field")
	private String exportField;

	/**
	 * Stored as a plain string; the mapping does not check that it names a loadable class.
	 */
	@Column(name = "process_class_name")
	private String processClassName;

	@Column(name = "template_name")
	private String templateName;

	@Column(name = "template_version")
	private String templateVersion;

	@Column(name = "template_code")
	private String templateCode;

	@Column(name = "list_template_name")
	private String listTemplateName;

	@Column(name = "list_template_version")
	private String listTemplateVersion;

	@Column(name = "list_template_code")
	private String listTemplateCode;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getRelativeLocal() {
		return relativeLocal;
	}

	public void setRelativeLocal(String relativeLocal) {
		this.relativeLocal = relativeLocal;
	}

	public String getDownloadFileName() {
		return downloadFileName;
	}

	public void setDownloadFileName(String downloadFileName) {
		this.downloadFileName = downloadFileName;
	}

	public Date getExecuteEndTime() {
		return executeEndTime;
	}

	public void setExecuteEndTime(Date executeEndTime) {
		this.executeEndTime = executeEndTime;
	}

	public int getExecuteResult() {
		return executeResult;
	}

	public void setExecuteResult(int executeResult) {
		this.executeResult = executeResult;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public Date getExecuteStartTime() {
		return executeStartTime;
	}

	public void setExecuteStartTime(Date executeStartTime) {
		this.executeStartTime = executeStartTime;
	}

	public String getExecutor() {
		return executor;
	}

	public void setExecutor(String executor) {
		this.executor = executor;
	}

	public boolean getDelete() {
		return isDelete;
	}

	public void setDelete(boolean isDelete) {
		this.isDelete = isDelete;
	}

	public String getDataViewCode() {
		return dataViewCode;
	}

	public void setDataViewCode(String dataViewCode) {
		this.dataViewCode = dataViewCode;
	}

	public String getExportParam() {
		return exportParam;
	}

	public void setExportParam(String exportParam) {
		this.exportParam = exportParam;
	}

	public String getExportField() {
		return exportField;
	}

	public void setExportField(String exportField) {
		this.exportField = exportField;
	}

	public String getProcessClassName() {
		return processClassName;
	}

	public void setProcessClassName(String processClassName) {
		this.processClassName = processClassName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTemplateVersion() {
		return templateVersion;
	}

	public void setTemplateVersion(String templateVersion) {
		this.templateVersion = templateVersion;
	}

	public String getTemplateCode() {
		return templateCode;
	}

	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}

	public String getListTemplateName() {
		return listTemplateName;
	}

	public void setListTemplateName(String listTemplateName) {
		this.listTemplateName = listTemplateName;
	}

	public String getListTemplateVersion() {
		return listTemplateVersion;
	}

	public void setListTemplateVersion(String listTemplateVersion) {
		this.listTemplateVersion = listTemplateVersion;
	}

	public String getListTemplateCode() {
		return listTemplateCode;
	}

	public void setListTemplateCode(String listTemplateCode) {
		this.listTemplateCode = listTemplateCode;
	}
}
