/*
 * Stores the data-view (collection) source of a node template in engine_rule_source_dataview. The
 * view is identified only by its business code and is not mapped as an entity reference.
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
@Table(name = "engine_rule_source_dataview")
@ApiModel(value = "RuleSourceDataViewEntity", description = "节点模板的处理源——数据视图（集合）信息")
@org.hibernate.annotations.Table(appliesTo="engine_rule_source_dataview", comment = "节点模板的处理源——数据视图（集合）信息")
public class RuleSourceDataViewEntity extends UuidEntity {

	private static final long serialVersionUID = -1478018741105342470L;
	
	/**
	 * A required code of up to 128 characters, stored as a plain string with no foreign key.
	 * Nothing in this mapping ties it to an existing view.
	 */
	@ApiModelProperty(name = "viewCode", value = "数据视图业务编号")
	@Column(name = "view_code", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '数据视图业务编号'")
	@SaturnColumn(description = "数据视图业务编号")
	private String viewCode;

	public String getViewCode() {
		return viewCode;
	}

	public void setViewCode(String viewCode) {
		this.viewCode = viewCode;
	}

}
