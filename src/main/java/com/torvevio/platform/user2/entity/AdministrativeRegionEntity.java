/*
 * Maps a global administrative region table as a JPA entity. Each row holds a code, a name,
 * optional coordinates, a level and a dimensionality code, and the code is unique across the
 * table. Regions form a tree through the parent_id self-reference, with children as its inverse
 * ordered by region code. Organizations link to regions through engine_org_region_mapping, which
 * OrganizationEntity.regions owns, so orgs here only reflects those links.
 */
package com.torvevio.platform.user2.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

/**
 * 行政区域（全局数据，不区分租户）
 */
@ApiModel(value = "AdministrativeRegionEntity", description = "行政区域")
@Entity
@Table(name = "engine_administrative_region", indexes = {@Index(columnList = "region_code", unique = true), @Index(columnList = "region_level")})
public class AdministrativeRegionEntity extends UuidEntity {

	// Changing this value makes previously serialized instances fail to deserialize.
	private static final long serialVersionUID = -6262713497206330474L;

	// Not null, at most 64 characters, and unique across the whole table through the region_code
	// index, so a duplicate fails on insert.
	@ApiModelProperty(name = "regionCode", value = "区域编码")
	@Column(name = "region_code", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '区域编码'")
	@SaturnColumn(description = "区域编码")
	private String regionCode;

	@ApiModelProperty(name = "regionName", value = "区域名称")
	@Column(name = "region_name", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '区域名称'")
	@SaturnColumn(description = "区域名称")
	private String regionName;

	// Coordinates are stored as varchar text rather than numbers, so any arithmetic on them needs
	// parsing first.
	@ApiModelProperty(name = "longitude", value = "经度")
	@Column(name = "longitude", length = 64, nullable = true, columnDefinition = "varchar(64) COMMENT '经度'")
	@SaturnColumn(description = "经度")
	private String longitude;

	@ApiModelProperty(name = "latitude", value = "纬度")
	@Column(name = "latitude", length = 64, nullable = true, columnDefinition = "varchar(64) COMMENT '纬度'")
	@SaturnColumn(description = "纬度")
	private String latitude;

	// Nullable, with its own non-unique index for lookups by level.
	@ApiModelProperty(name = "regionLevel", value = "区域级别")
	@Column(name = "region_level", nullable = true, columnDefinition = "int(11) COMMENT '区域级别'")
	@SaturnColumn(description = "区域级别")
	private Integer regionLevel;

	@ApiModelProperty(name = "dimensionalityCode", value = "维度编码")
	@Column(name = "dimensionality_code", length = 255, nullable = true, columnDefinition = "varchar(255) COMMENT '维度编码'")
	@SaturnColumn(description = "维度编码")
	private String dimensionalityCode;

	// Null makes this a top-level region. This side writes parent_id.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_id", nullable = true, columnDefinition = "varchar(255) COMMENT '上级区域'")
	@SaturnColumn(description = "上级区域")
	private AdministrativeRegionEntity parent;

	// Inverse of parent: adding to or removing from this list is not persisted, so set parent on
	// the child instead.
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
	@OrderBy("regionCode asc")
	@SaturnColumn(description = "下级区域")
	private List<AdministrativeRegionEntity> children;

	// Inverse of OrganizationEntity.regions: edits to this set are not saved, so change the
	// organization's regions set instead.
	@ManyToMany(fetch = FetchType.LAZY, mappedBy = "regions")
	@SaturnColumn(description = "绑定的组织机构")
	private Set<OrganizationEntity> orgs;

	public String getRegionCode() {
		return regionCode;
	}

	public void setRegionCode(String regionCode) {
		this.regionCode = regionCode;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public Integer getRegionLevel() {
		return regionLevel;
	}

	public void setRegionLevel(Integer regionLevel) {
		this.regionLevel = regionLevel;
	}

	public String getDimensionalityCode() {
		return dimensionalityCode;
	}

	public void setDimensionalityCode(String dimensionalityCode) {
		this.dimensionalityCode = dimensionalityCode;
	}

	public AdministrativeRegionEntity getParent() {
		return parent;
	}

	// Does not add this region to the new parent's children list or remove it from the old
	// parent's.
	public void setParent(AdministrativeRegionEntity parent) {
		this.parent = parent;
	}

	public List<AdministrativeRegionEntity> getChildren() {
		return children;
	}

	public void setChildren(List<AdministrativeRegionEntity> children) {
		this.children = children;
	}

	public Set<OrganizationEntity> getOrgs() {
		return orgs;
	}

	public void setOrgs(Set<OrganizationEntity> orgs) {
		this.orgs = orgs;
	}
}
