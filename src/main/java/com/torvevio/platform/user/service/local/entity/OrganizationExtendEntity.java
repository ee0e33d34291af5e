/*
 * Maps engine_organization_extend, which adds a soft-delete flag and a dictionary key, code and
 * value to one OrganizationEntity per row, joined through the non-null organization_id column. The
 * organization is loaded lazily, and the other fields are plain columns whose accessors do no
 * validation.
 */
package com.torvevio.platform.user.service.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * 
 * @description 机构扩展ext表
 *
 */
@ApiModel(value = "OrganizationExtendEntity", description = "组织机构扩展")
@Entity
@Table(name = "engine_organization_extend")
public class OrganizationExtendEntity extends UuidEntity {
	/**
	 * 序列化id
	 */
	private static final long serialVersionUID = -6600237931180060108L;

	/**
	 * The join column's definition makes organization_id a varchar(255), so the referenced
	 * organization id is a string key.
	 */
	@OneToOne(fetch = FetchType.LAZY, targetEntity = OrganizationEntity.class)
    @JoinColumn(name = "organization_id", nullable = false, columnDefinition = "varchar(255) COMMENT '组织id'")
    @SaturnColumn(description = "组织id")
	private OrganizationEntity organization;

	/**
	 * Starts at 0 in Java as well as in the column default, so a new instance persists 0 when it
	 * is never set. Passing null to setIsDelete breaks the non-null column at flush.
	 */
	@ApiModelProperty(name = "isDelete", value = "是否标记删除标记（0没有；1有）", required = false)
	@Column(name = "is_delete", nullable = false, columnDefinition = "int(11) default 0 COMMENT '是否标记删除标记'")
	@SaturnColumn(description = "是否标记删除标记")
	private Integer isDelete = 0;
	
	@Column(name = "dict_code", columnDefinition = "varchar(255) COMMENT '字典编码'")
    @ApiModelProperty(name = "dictCode", value = "字典编码")
	@SaturnColumn(description = "字典编码")
	private String dictCode;

    @Column(name = "dict_value", columnDefinition = "varchar(255) COMMENT '字典值'")
    @ApiModelProperty(name = "dictValue", value = "字典值")
	@SaturnColumn(description = "字典值")
	private String dictValue;
    
    /**
     * Both length and columnDefinition give 64 characters. DDL generation uses columnDefinition,
     * so changing only length would not resize the column.
     */
    @Column(name = "dict_key", length = 64, columnDefinition = "varchar(64) COMMENT '字典的名称'")
    @ApiModelProperty(name = "dictKey", value = "字典名称")
    @SaturnColumn(description = "字典名称")
	private String dictKey;

	public OrganizationEntity getOrganization() {
		return organization;
	}

	public void setOrganization(OrganizationEntity organization) {
		this.organization = organization;
	}

	public Integer getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(Integer isDelete) {
		this.isDelete = isDelete;
	}

	public String getDictCode() {
		return dictCode;
	}

	public void setDictCode(String dictCode) {
		this.dictCode = dictCode;
	}

	public String getDictValue() {
		return dictValue;
	}

	public void setDictValue(String dictValue) {
		this.dictValue = dictValue;
	}

	public String getDictKey() {
		return dictKey;
	}

	public void setDictKey(String dictKey) {
		this.dictKey = dictKey;
	}

}
