package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * TemplateOprtLogEntity
 */
@Entity
@Table(name = "engine_form_template_oprt_log")
public class TemplateOprtLogEntity extends UuidEntity {

	private static final long serialVersionUID = 22363103052434L;


}
