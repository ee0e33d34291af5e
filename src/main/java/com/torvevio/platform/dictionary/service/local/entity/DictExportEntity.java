/*
 * JPA entity for table engine_dict_export, with one row per dictionary export. It adds a single
 * datas text column to the fields inherited from UuidOpEntity.
 */
package com.torvevio.platform.dictionary.service.local.entity;

import com.torvevio.platform.common.entity.UuidOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@ApiModel("数据迁移导出记录实体")
@Table(name = "engine_dict_export")
public class DictExportEntity extends UuidOpEntity {

	private static final long serialVersionUID = 5955438707468887146L;

	@ApiModelProperty("导出数据项")
	@SaturnColumn(description = "导出数据项")
	@Column(name = "datas", columnDefinition = "varchar(3000) COMMENT '导出数据项'")
	private String datas;

	public String getDatas() {
		return datas;
	}

	public void setDatas(String datas) {
		this.datas = datas;
	}
}
