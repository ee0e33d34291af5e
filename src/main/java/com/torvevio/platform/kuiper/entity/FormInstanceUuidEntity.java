/*
 * Adds a form_instance_id string column to the table of each concrete subclass; as a
 * @MappedSuperclass it has no table of its own, and the id is plain text, not a relation to
 * InstanceEntity.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * FormInstanceUuidEntity
 */
@MappedSuperclass
public abstract class FormInstanceUuidEntity extends UuidEntity {

	private static final long serialVersionUID = 3501399343976L;

	@Column(name = "form_instance_id")
	private String formInstanceId;

	public String getFormInstanceId() {
		return formInstanceId;
	}

	public void setFormInstanceId(String formInstanceId) {
		this.formInstanceId = formInstanceId;
	}
}
