/*
 * Holds the display details of one form-detail export task in ten String properties. Each getter
 * and setter reads or replaces its field directly, with no validation, conversion or default.
 * Every property is null until it is set, and callers may fill and read them in any order. The
 * class implements Serializable, so instances can go through standard Java serialization.
 */
package com.torvevio.platform.kuiper.starter.vo;

import java.io.Serializable;

/**
 * 表单明细导出盒子（导出任务）的展示信息
 */
public class FormDetailsExportBoxVo implements Serializable {

	/**
	 * Fixed serialization version. While it stays unchanged, instances serialized earlier still
	 * deserialize after compatible field changes. Changing it makes those instances fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 8402753773465L;

	/**
	 * Kept as raw text, and nothing here parses or checks any structure inside it.
	 */
	private String exportParam;

	private String listTemplateName;

	private String exportField;

	private String templateVersion;

	private String listTemplateVersion;

	private String templateName;

	private String listTemplateCode;

	private String templateCode;

	private String processClassName;

	private String dataViewCode;

	public String getExportParam() {
		return exportParam;
	}

	public void setExportParam(String exportParam) {
		this.exportParam = exportParam;
	}

	public String getListTemplateName() {
		return listTemplateName;
	}

	public void setListTemplateName(String listTemplateName) {
		this.listTemplateName = listTemplateName;
	}

	public String getExportField() {
		return exportField;
	}

	public void setExportField(String exportField) {
		this.exportField = exportField;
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

	public String getProcessClassName() {
		return processClassName;
	}

	public void setProcessClassName(String processClassName) {
		this.processClassName = processClassName;
	}

	public String getDataViewCode() {
		return dataViewCode;
	}

	public void setDataViewCode(String dataViewCode) {
		this.dataViewCode = dataViewCode;
	}
}
