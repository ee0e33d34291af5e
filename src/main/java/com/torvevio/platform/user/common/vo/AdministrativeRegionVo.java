/*
 * Holds one administrative region as a data object described by the Saturn and Swagger
 * annotations. Each region points to its parent and lists its children, so regions form a tree.
 * The class adds no logic: every accessor reads or writes one field directly, and nothing keeps
 * parent and children consistent with each other.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnDomain;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 行政区域信息VO
 */
@SaturnDomain("region")
@SaturnEntity(name = "AdministrativeRegionVo", description = "行政区域信息")
public class AdministrativeRegionVo extends UuidVo {

	/**
	 * Fixed serial version for serialized instances; it must change if the field layout changes
	 * incompatibly.
	 */
	private static final long serialVersionUID = -3395622440930558842L;

	/**
	 * 区域编码
	 */
	@ApiModelProperty(name = "regionCode", value = "区域编码")
	@SaturnColumn(description = "区域编码")
	private String regionCode;

	/**
	 * 区域名称
	 */
	@ApiModelProperty(name = "regionName", value = "区域名称")
	@SaturnColumn(description = "区域名称")
	private String regionName;

	/**
	 * 经度
	 */
	@ApiModelProperty(name = "longitude", value = "经度")
	@SaturnColumn(description = "经度")
	private String longitude;

	/**
	 * 纬度
	 */
	@ApiModelProperty(name = "latitude", value = "纬度")
	@SaturnColumn(description = "纬度")
	private String latitude;

	/**
	 * 邮箱
	 */
	@ApiModelProperty(name = "email", value = "邮箱")
	@SaturnColumn(description = "邮箱")
	private String email;

	/**
	 * 区域级别
	 */
	@ApiModelProperty(name = "regionLevel", value = "区域级别")
	@SaturnColumn(description = "区域级别")
	private Integer regionLevel;

	/**
	 * 上级区域
	 */
	@ApiModelProperty(name = "parent", value = "上级区域")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.ManyToOne)
	@SaturnColumn(description = "上级区域")
	private AdministrativeRegionVo parent;

	/**
	 * 下级区域
	 */
	@ApiModelProperty(name = "children", value = "下级区域")
	@SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToMany)
	@SaturnColumn(description = "下级区域")
	private List<AdministrativeRegionVo> children;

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

	/**
	 * Longitude and latitude are kept as strings, and no method here parses or range-checks them.
	 */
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * regionLevel is a nullable Integer, and this class enforces no value range for it.
	 */
	public Integer getRegionLevel() {
		return regionLevel;
	}

	public void setRegionLevel(Integer regionLevel) {
		this.regionLevel = regionLevel;
	}

	public AdministrativeRegionVo getParent() {
		return parent;
	}

	/**
	 * Setting the parent does not add this region to the parent's children list, so callers must
	 * update both sides.
	 */
	public void setParent(AdministrativeRegionVo parent) {
		this.parent = parent;
	}

	public List<AdministrativeRegionVo> getChildren() {
		return children;
	}

	/**
	 * The given list is stored by reference and null is accepted, so later changes to that list
	 * show through getChildren.
	 */
	public void setChildren(List<AdministrativeRegionVo> children) {
		this.children = children;
	}
}
