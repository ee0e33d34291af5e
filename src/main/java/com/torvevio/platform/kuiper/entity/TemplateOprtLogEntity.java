/*
 * Maps a row of engine_form_template_oprt_log, which records only a creation time against one
 * template.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import java.util.Date;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * TemplateOprtLogEntity
 */
@Entity
@Table(name = "engine_form_template_oprt_log")
public class TemplateOprtLogEntity extends UuidEntity {

	private static final long serialVersionUID = 22363103052434L;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "template_id")
	// the template row itself is deleted by SQL (TemplateRepository.deleteByTemplateId)
	@OnDelete(action = OnDeleteAction.CASCADE)
	private TemplateEntity template;

	/**
	 * This value is set by the caller, not stamped by the mapping.
	 */
	@Column(name = "create_time")
	private Date createTime;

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
}
