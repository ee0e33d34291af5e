/*
 * Stores the service processing source of a rule node in engine_rule_source_servicable. It is held
 * as one string, the full name of the service method, with a plain getter and setter.
 */
package com.torvevio.platform.mars.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "engine_rule_source_servicable")
@ApiModel(value = "RuleSourceServicableEntity", description = "规则定义节点的处理源——服务源")
@org.hibernate.annotations.Table(appliesTo="engine_rule_source_servicable", comment = "规则定义节点的处理源——服务源信")
public class RuleSourceServicableEntity extends UuidEntity {

	private static final long serialVersionUID = -1478018741105342470L;
	
	/**
	 * Required and up to 256 characters. It is kept as a name only: this entity neither checks
	 * that such a method exists nor resolves it.
	 */
	@ApiModelProperty(name = "servicableMethod", value = "完整的服务源方法名")
	@Column(name = "servicable_method", length = 256, nullable = false, columnDefinition = "varchar(256) COMMENT '完整的服务源方法名'")
	@SaturnColumn(description = "完整的服务源方法名")
	private String servicableMethod;
	
	public String getServicableMethod() {
		return servicableMethod;
	}

	public void setServicableMethod(String servicableMethod) {
		this.servicableMethod = servicableMethod;
	}
}
