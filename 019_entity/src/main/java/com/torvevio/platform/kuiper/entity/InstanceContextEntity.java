package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * InstanceContextEntity
 */
@Entity
@Table(name = "engine_form_instance_context")
public class InstanceContextEntity extends UuidEntity {

	private static final long serialVersionUID = 33009810576867L;


}
