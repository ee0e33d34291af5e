/*
 * Maps one template event row in engine_form_template_event. The row holds the owning template
 * plus free-text columns for the event's ids, type, trigger, target control, service name,
 * parameters and file location. It owns the template_id key that TemplateEntity.event reads back.
 * Apart from that link, every column is an unconstrained nullable string or date.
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
 * TemplateEventEntity
 */
@Entity
@Table(name = "engine_form_template_event")
public class TemplateEventEntity extends UuidEntity {

	private static final long serialVersionUID = 4682916187078L;

	/**
	 * Owning side of the template link, so template_id is changed by setting this field, not
	 * TemplateEntity.event. The lazy reference needs an open persistence context on first access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "template_id")
	private TemplateEntity template;

	/**
	 * Nothing in this class fills createTime, so a new event keeps null until setCreateTime is
	 * called.
	 */
	@Column(name = "create_time")
	private Date createTime;

	@Column(name = "project_name")
	private String projectName;

	@Column(name = "file_name")
	private String fileName;

	@Column(name = "relative_path")
	private String relativePath;

	@Column(name = "javascript_desc")
	private String javascriptDesc;

	/**
	 * serviceParams is one text column, so any structured parameters must be packed into a single
	 * string; this entity does not check its format.
	 */
	@Column(name = "service_params")
	private String serviceParams;

	/**
	 * onEvent and eventType are separate columns, and nothing here keeps them consistent with each
	 * other.
	 */
	@Column(name = "on_event")
	private String onEvent;

	@Column(name = "event_desc")
	private String eventDesc;

	@Column(name = "attribute_name")
	private String attributeName;

	@Column(name = "controller_type")
	private String controllerType;

	/**
	 * eventId, controllerId and serviceName are plain strings with no foreign key, so renaming the
	 * control or service they name leaves these values unchanged.
	 */
	@Column(name = "event_id")
	private String eventId;

	@Column(name = "service_name")
	private String serviceName;

	@Column(name = "event_type")
	private String eventType;

	@Column(name = "controller_id")
	private String controllerId;

	public TemplateEntity getTemplate() {
		return template;
	}

	public void setTemplate(TemplateEntity template) {
		this.template = template;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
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

	public String getJavascriptDesc() {
		return javascriptDesc;
	}

	public void setJavascriptDesc(String javascriptDesc) {
		this.javascriptDesc = javascriptDesc;
	}

	public String getServiceParams() {
		return serviceParams;
	}

	public void setServiceParams(String serviceParams) {
		this.serviceParams = serviceParams;
	}

	public String getOnEvent() {
		return onEvent;
	}

	public void setOnEvent(String onEvent) {
		this.onEvent = onEvent;
	}

	public String getEventDesc() {
		return eventDesc;
	}

	public void setEventDesc(String eventDesc) {
		this.eventDesc = eventDesc;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getControllerType() {
		return controllerType;
	}

	public void setControllerType(String controllerType) {
		this.controllerType = controllerType;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getControllerId() {
		return controllerId;
	}

	public void setControllerId(String controllerId) {
		this.controllerId = controllerId;
	}
}
