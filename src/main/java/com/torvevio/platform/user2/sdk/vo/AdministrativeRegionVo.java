/*
 * Transfer form of an administrative region, built on UuidVo. It links to other regions by nesting
 * whole region objects as parent and children, and to organizations only by their business codes.
 * The two links let a tree be shown in either direction, but nothing here keeps them consistent,
 * so setting one side does not update the other. Longitude and latitude are held as strings.
 */
package com.torvevio.platform.user2.sdk.vo;

import com.torvevio.platform.common.vo.UuidVo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * <p>
 * Title: AdministrativeRegionVo.java
 * </p>
 * <p>
 * Description: 行政区域信息（关联组织以业务编号描述）
 * </p>
 */
@ApiModel("行政区域信息")
public class AdministrativeRegionVo extends UuidVo {

    /**
     * A fixed serial version keeps serialized forms compatible as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1801862697637933816L;

    /**
     * 区域编码
     */
    @ApiModelProperty(name = "regionCode", value = "区域编码")
    private String regionCode;

    /**
     * 区域名称
     */
    @ApiModelProperty(name = "regionName", value = "区域名称")
    private String regionName;

    /**
     * 经度
     */
    @ApiModelProperty(name = "longitude", value = "经度")
    private String longitude;

    /**
     * 纬度
     */
    @ApiModelProperty(name = "latitude", value = "纬度")
    private String latitude;

    /**
     * 区域级别
     */
    @ApiModelProperty(name = "regionLevel", value = "区域级别")
    private Integer regionLevel;

    /**
     * 上级区域
     */
    @ApiModelProperty(name = "parent", value = "上级区域")
    private AdministrativeRegionVo parent;

    /**
     * 下级区域
     */
    @ApiModelProperty(name = "children", value = "下级区域")
    private List<AdministrativeRegionVo> children;

    /**
     * 关联组织业务编号
     */
    @ApiModelProperty(name = "orgCodes", value = "关联组织业务编号")
    private List<String> orgCodes;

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

    public AdministrativeRegionVo getParent() {
        return parent;
    }

    /**
     * Setting a parent does not add this region to that parent's children list.
     */
    public void setParent(AdministrativeRegionVo parent) {
        this.parent = parent;
    }

    public List<AdministrativeRegionVo> getChildren() {
        return children;
    }

    /**
     * Keeps the list reference as given and does not set each child's parent.
     */
    public void setChildren(List<AdministrativeRegionVo> children) {
        this.children = children;
    }

    public List<String> getOrgCodes() {
        return orgCodes;
    }

    /**
     * Holds organization business codes only, not organization objects.
     */
    public void setOrgCodes(List<String> orgCodes) {
        this.orgCodes = orgCodes;
    }
}
