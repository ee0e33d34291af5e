package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * InstanceViewEntity
 */
@Entity
@Table(name = "engine_form_instance_view")
public class InstanceViewEntity extends UuidEntity {

	private static final long serialVersionUID = 24858565019464L;


}
