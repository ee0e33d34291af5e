/*
 * Maps one row of engine_process_variable: a named string value attached to a source identified by
 * sourceId, with creation and modification times. The table's unique constraint on source_id and
 * name allows at most one variable of each name per source. Storing a second row with the same
 * pair therefore fails at the database instead of replacing the first, so changing a value means
 * updating the existing entity. The class holds state only through plain getters and setters and
 * sets no defaults.
 */
package com.torvevio.platform.titan.entity;

import com.torvevio.platform.core.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * 流程变量 entity 对象
 */
@Entity
@Table(name = "engine_process_variable", uniqueConstraints = { @UniqueConstraint(columnNames = {"source_id", "name"}) })
@ApiModel(value = "ProcessVariableEntity", description = "流程变量")
@org.hibernate.annotations.Table(appliesTo = "engine_process_variable", comment = "流程变量")
public class ProcessVariableEntity extends UuidEntity {

	// Fixed serial version, so serialized instances stay compatible across recompiles.
	private static final long serialVersionUID = -7497094955266321624L;
	
	/**
	 * 资源ID
	 * 
	 */
	@ApiModelProperty(name = "sourceId", value = "资源ID", required = true)
	@Column(name = "source_id", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '资源ID'")
	@SaturnColumn(description = "资源ID")
	private String sourceId;
	
	/**
	 * 变量名
	 * 
	 */
	@ApiModelProperty(name = "name", value = "变量名", required = true)
	@Column(name = "name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '变量名'")
	@SaturnColumn(description = "变量名")
	private String name;
	
	/**
	 * 变量值
	 * 
	 */
	@ApiModelProperty(name = "value", value = "变量值", required = true)
	@Column(name = "value", nullable = false, columnDefinition = "varchar(255) COMMENT '变量值'")
	@SaturnColumn(description = "变量值")
	private String value;
	
	/**
	 * 创建时间
	 * 
	 */
	@ApiModelProperty(name = "createTime", value = "创建时间", required = true)
	@Column(name = "create_time", nullable = false, columnDefinition = "datetime COMMENT '创建时间'")
	@SaturnColumn(description = "创建时间")
	private Date createTime;
	
	/**
	 * 最后修改时间
	 * 
	 */
	@ApiModelProperty(name = "modifyTime", value = "最后修改时间", required = true)
	@Column(name = "modify_time", nullable = false, columnDefinition = "datetime COMMENT '最后修改时间'")
	@SaturnColumn(description = "最后修改时间")
	private Date modifyTime;

	public String getSourceId() {
		return sourceId;
	}

	// Together with name this forms the unique key, so changing it on a persisted entity can
	// collide with another row when changes are flushed.
	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getName() {
		return name;
	}

	// Same rule as sourceId: a name already used by the same source breaks the unique constraint
	// on write.
	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	// Values are kept as strings of up to 255 characters; this class does no conversion to other
	// types.
	public void setValue(String value) {
		this.value = value;
	}

	public Date getCreateTime() {
		return createTime;
	}

	// Neither timestamp is filled here, and both columns are non-null, so callers must set them
	// before persisting.
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}
	
}
