/*
 * JPA entity for the engine_user_extent_field table, where each row describes one extra
 * user-account field: its name, its description and three flags. Callers fill it through plain
 * getter and setter pairs before saving. The Swagger and Saturn annotations carry the same Chinese
 * labels as the column comments.
 */
package com.torvevio.platform.user.service.local.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 用户账号扩展字段实体
 *
 * @Class UserExtentFieldEntity
 **/
@Entity(name = "UserExtentFieldV1Entity")
@Table(name = "engine_user_extent_field")
@ApiModel(value = "UserExtentFieldEntity", description = "用户扩展字段模型定义")
@org.hibernate.annotations.Table(appliesTo = "engine_user_extent_field", comment = "用户扩展字段模型定义")
public class UserExtentFieldEntity extends UuidEntity {

    /**
     * Kept fixed so that Java serialization of this entity stays compatible when fields change; a
     * different value makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 4537342193959428878L;

    /**
     * Every column of this entity is declared not null, so each wrapper field must be set before
     * saving. A null Boolean is rejected, not stored as false.
     */
    @ApiModelProperty(value = "字段名称")
    @SaturnColumn(description = "字段名称")
    @Column(name = "field_name", nullable = false, columnDefinition = "varchar(255) comment '字段名称'")
    private String fieldName;

    /**
     * Like field_name, the column definition caps this text at varchar(255).
     */
    @ApiModelProperty(value = "字段描述")
    @SaturnColumn(description = "字段描述")
    @Column(name = "field_comment", nullable = false, columnDefinition = "varchar(255) comment '字段描述'")
    private String fieldComment;

    @ApiModelProperty(value = "状态")
    @SaturnColumn(description = "状态")
    @Column(name = "state", nullable = false, columnDefinition = "bit(1) comment '状态'")
    private Boolean state;

    @ApiModelProperty(value = "是否显示搜索条件")
    @SaturnColumn(description = "是否显示搜索条件")
    @Column(name = "is_show_search", nullable = false, columnDefinition = "bit(1) comment '是否显示搜索条件'")
    private Boolean isShowSearch;

    @ApiModelProperty(value = "是否必填")
    @SaturnColumn(description = "是否必填")
    @Column(name = "required", nullable = false, columnDefinition = "bit(1) comment '是否必填'")
    private Boolean required;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldComment() {
        return fieldComment;
    }

    public void setFieldComment(String fieldComment) {
        this.fieldComment = fieldComment;
    }

    /**
     * Returns the wrapper type, so an instance that was never set yields null; unboxing it into a
     * boolean in caller code throws NullPointerException.
     */
    public Boolean getState() {
        return state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }

    /**
     * The accessors drop the "is" prefix, so bean tools such as Jackson expose this flag as
     * "showSearch", not "isShowSearch". The column stays is_show_search.
     */
    public Boolean getShowSearch() {
        return isShowSearch;
    }

    /**
     * The parameter name differs from the field, so no this. prefix is needed here.
     */
    public void setShowSearch(Boolean showSearch) {
        isShowSearch = showSearch;
    }

    /**
     * Like getState, this can return null before the value is set or loaded, so callers should not
     * unbox it blindly.
     */
    public Boolean getRequired() {
        return required;
    }

    public void setRequired(Boolean required) {
        this.required = required;
    }
}
