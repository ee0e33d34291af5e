/*
 * Carries a single optional filter, the region level, for administrative region queries, and
 * Swagger annotations describe it in the API docs.
 */
package com.torvevio.platform.user2.sdk.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * 行政区域查询条件
 */
@ApiModel(value = "专门用于进行行政区域信息查询的对象")
public class AdministrativeRegionConditionDto {

    /**
     * 区域级别
     */
    @ApiModelProperty(name = "regionLevel", value = "区域级别")
    private Integer regionLevel;

    public Integer getRegionLevel() {
        return regionLevel;
    }

    public void setRegionLevel(Integer regionLevel) {
        this.regionLevel = regionLevel;
    }
}
