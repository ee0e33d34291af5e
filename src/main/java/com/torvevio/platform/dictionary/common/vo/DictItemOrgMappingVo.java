/*
 * Mapping record that links one dictionary item to one organization, which is identified only by
 * its code; any fields UuidVo declares are inherited.
 */
package com.torvevio.platform.dictionary.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModelProperty;

/**
 * <p>
 * Description: 数据字典明细与组织机构映射vo
 * </p>
 * 
 */
public class DictItemOrgMappingVo extends UuidVo {

	private static final long serialVersionUID = -5128949257399160408L;

	/**
     * 数据字典明细
     */
    @ApiModelProperty("数据字典值id")
    @SaturnColumn(description = "数据字典值id")
    private DictItemVo dictItem;

    /**
     * 组织机构编码
     */
    @ApiModelProperty("组织机构编码")
    @SaturnColumn(description = "组织机构编码")
    private String orgCode;

	/**
	 * Returns the nested DictItemVo object, not an id, even though its Swagger label names an id;
	 * the reference is shared, not copied.
	 */
	public DictItemVo getDictItem() {
		return dictItem;
	}

	public void setDictItem(DictItemVo dictItem) {
		this.dictItem = dictItem;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

}
