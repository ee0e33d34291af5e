/*
 * Carries one dictionary entry (code, value and key) tied to an organization, plus a delete flag.
 * The organization link is declared as a one-to-one relation in its column metadata. Every
 * accessor just reads or writes its field, with no validation and no copying.
 */
package com.torvevio.platform.user.common.vo;

import com.torvevio.platform.common.vo.UuidVo;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumnRelation;
import com.torvevio.platform.saturn.engine.annotation.SaturnDomain;
import com.torvevio.platform.saturn.engine.annotation.SaturnEntity;

import io.swagger.annotations.ApiModelProperty;

/**
 * 组织扩展信息
 *
 */
@SaturnEntity(name = "组织扩展信息", description = "OrganizationExtendVo")
@SaturnDomain("organization")
public class OrganizationExtendVo extends UuidVo {

    /**
     * Fixed serialization version; changing it makes instances serialized under the old value
     * unreadable.
     */
    private static final long serialVersionUID = -6756222742561618182L;

    @SaturnColumn(description = "组织")
    @SaturnColumnRelation(type = SaturnColumnRelation.RelationType.OneToOne)
    private OrganizationVo organization;

    @SaturnColumn(description = "是否标记删除标记")
    private Integer isDelete = 0;

    /**
     * 字典编码
     */
    @ApiModelProperty(name = "dictCode", value = "字典编码")
    @SaturnColumn(description = "字典编码")
    private String dictCode;
    /**
     * 字典值
     */
    @ApiModelProperty(name = "dictValue", value = "字典值")
    @SaturnColumn(description = "字典值")
    private String dictValue;
    /**
     * 字典名称
     */
    @ApiModelProperty(name = "dictKey", value = "字典名称")
    @SaturnColumn(description = "字典名称")
    private String dictKey;

    /**
     * Returns the stored reference itself, so changes made through it show up in this object.
     */
    public OrganizationVo getOrganization() {
        return organization;
    }

    public void setOrganization(OrganizationVo organization) {
        this.organization = organization;
    }

    /**
     * A new instance starts at 0. setIsDelete stores any Integer, null included, so readers should
     * not assume only 0 appears.
     */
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

    /**
     * Stores the argument as given. Null or empty strings are not rejected.
     */
    public void setDictKey(String dictKey) {
        this.dictKey = dictKey;
    }

}
