/*
 * Holds the display details of one form-detail import task in fourteen String properties: file
 * names and paths, template and list-template codes, names and versions, a button code and a
 * processing class name. Each getter and setter reads or replaces its field directly, with no
 * validation or default, so an unset property is null. The object is Serializable for standard
 * Java serialization.
 */
package com.torvevio.platform.kuiper.starter.vo;

import java.io.Serializable;

/**
 * 表单明细导入盒子（导入任务）的展示信息
 */
public class FormDetailsImportBoxVo implements Serializable {

	/**
	 * Fixed serialization version. Changing it makes previously serialized instances fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 32502234978468L;

	private String fileName;

	/**
	 * The size is held as text, not as a number, so any arithmetic or comparison needs the caller
	 * to parse it. Its unit and format are whatever the setter received.
	 */
	private String fileSize;

	private String listTemplateName;

	private String templateVersion;

	private String listTemplateVersion;

	/**
	 * This path and templateFileRelativePath are both plain strings. Nothing here joins them with
	 * a file name or checks that they point to a real location.
	 */
	private String relativePath;

	private String templateName;

	private String listTemplateCode;

	private String templateCode;

	private String btnCode;

	private String templateFileRelativePath;

	/**
	 * Stored independently of fileName, and setting one never updates the other.
	 */
	private String originalFileName;

	private String processClassName;

	private String templateFileName;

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

	public String getListTemplateName() {
		return listTemplateName;
	}

	public void setListTemplateName(String listTemplateName) {
		this.listTemplateName = listTemplateName;
	}

	public String getTemplateVersion() {
		return templateVersion;
	}

	public void setTemplateVersion(String templateVersion) {
		this.templateVersion = templateVersion;
	}

	public String getListTemplateVersion() {
		return listTemplateVersion;
	}

	public void setListTemplateVersion(String listTemplateVersion) {
		this.listTemplateVersion = listTemplateVersion;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getListTemplateCode() {
		return listTemplateCode;
	}

	public void setListTemplateCode(String listTemplateCode) {
		this.listTemplateCode = listTemplateCode;
	}

	public String getTemplateCode() {
		return templateCode;
	}

	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}

	public String getBtnCode() {
		return btnCode;
	}

	public void setBtnCode(String btnCode) {
		this.btnCode = btnCode;
	}

	public String getTemplateFileRelativePath() {
		return templateFileRelativePath;
	}

	public void setTemplateFileRelativePath(String templateFileRelativePath) {
		this.templateFileRelativePath = templateFileRelativePath;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getProcessClassName() {
		return processClassName;
	}

	public void setProcessClassName(String processClassName) {
		this.processClassName = processClassName;
	}

	public String getTemplateFileName() {
		return templateFileName;
	}

	public void setTemplateFileName(String templateFileName) {
		this.templateFileName = templateFileName;
	}
}
