/*
 * The link to InstanceEntity is one-way: InstanceEntity has no collection of contexts, so values
 * are found by querying this entity by instance and name.
 */
package com.torvevio.platform.kuiper.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * InstanceContextEntity：表单实例上下文，一个实例下按名称保存的一个值
 */
@Entity
@Table(name = "engine_form_instance_context")
public class InstanceContextEntity extends UuidEntity {

	private static final long serialVersionUID = 33009810576867L;

	/**
	 * 所属的表单实例
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "instance_id", nullable = false)
	private InstanceEntity instance;

	/**
	 * 上下文名称，一个实例下唯一
	 */
	@Column(name = "name", nullable = false)
	private String name;

	/**
	 * 上下文的值
	 */
	@Column(name = "value", columnDefinition = "text")
	private String value;

	public InstanceEntity getInstance() {
		return instance;
	}

	/**
	 * Nothing here rejects null. The nullable = false mappings take effect only when the row is
	 * written.
	 */
	public void setInstance(InstanceEntity instance) {
		this.instance = instance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Stored in a text column, so the value is not held to a default varchar length. Any structure
	 * inside it is left to callers.
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
