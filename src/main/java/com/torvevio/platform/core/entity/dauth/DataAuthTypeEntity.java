/*
 * Maps one row of engine_data_auth_type as a JPA entity: a kind of subject that a data permission
 * can be tied to, with Swagger and SaturnColumn metadata on every column. The class holds no
 * logic. Its getters and setters only read and write fields, so the ranges and flag meanings
 * written in the column comments are not checked here and must be kept by whatever code fills
 * these fields. Per the expand flag, a kind is either built in, carrying innerValue, or an
 * extension, carrying expandValue.
 */
package com.torvevio.platform.core.entity.dauth;

import com.torvevio.platform.core.entity.UuidOpEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 数据权限关联的种类实体{@link DataAuthTypeEntity}
 */
@ApiModel(value = "DataAuthTypeEntity", description = "数据权限关联的种类实体")
@Entity
@Table(name = "engine_data_auth_type")
@org.hibernate.annotations.Table(appliesTo = "engine_data_auth_type", comment = "数据权限关联的种类实体")
public class DataAuthTypeEntity extends UuidOpEntity {

    /**
     * Fixed serialVersionUID. Changing it makes earlier serialized instances unreadable.
     */
    private static final long serialVersionUID = -1L;

    /**
     * Required and limited to 64 characters, but not unique, so two kinds may share one display
     * name.
     */
    @ApiModelProperty(name = "name", value = "关联的种类名称", required = true)
    @Column(name = "name", length = 64, nullable = false, columnDefinition = "varchar(64) COMMENT '关联的种类名称'")
    @SaturnColumn(description = "关联的种类名称")
    private String name;

    /**
     * The only unique column. Saving a second kind with the same code fails with a constraint
     * violation when the row is written, so look a kind up by code before creating one.
     */
    @ApiModelProperty(name = "code", value = "关联的种类编码", required = true)
    @Column(name = "code", length = 64, nullable = false, unique = true, columnDefinition = "varchar(64) COMMENT '关联的种类编码'")
    @SaturnColumn(description = "关联的种类编码")
    private String code;

    /**
     * The "greater than or equal to 0" range exists only in the column comment. A negative value
     * is stored as given.
     */
    @ApiModelProperty(name = "sortIndex", value = "排序", required = true)
    @Column(name = "sort_index", nullable = false, columnDefinition = "int(2) COMMENT '排序  取值范围：大于等于0'")
    @SaturnColumn(description = "排序")
    private Integer sortIndex;

    /**
     * An Integer rather than a boolean. Only the column comment gives 0 and 1 their meaning, and
     * any other number is accepted.
     */
    @ApiModelProperty(name = "expand", value = "是否是扩展的种类，0:否; 1：是", required = true)
    @Column(name = "expand", nullable = false, columnDefinition = "int(2) COMMENT '是否是扩展的种类，0:否; 1：是'")
    @SaturnColumn(description = "是否是扩展的种类，0:否; 1：是")
    private Integer expand;

    /**
     * Nullable, because only built-in kinds carry it. Extension kinds leave it null, so unboxing
     * it without a check throws a NullPointerException.
     */
    @ApiModelProperty(name = "innerValue", value = "关联的内置种类值 1.用户 2.角色 3.用户组 4.岗位 5.组织机构（为了兼容之前的版本，只有内置的种类才有值）")
    @Column(name = "inner_value", columnDefinition = "int(11) COMMENT '关联的内置种类值 1.用户 2.角色 3.用户组 4.岗位 5.组织机构'")
    @SaturnColumn(description = "关联的内置种类值")
    private Integer innerValue;

    /**
     * Nullable, and filled only for extension kinds. The documented floor of 1000 keeps these
     * values apart from the small built-in numbers listed for innerValue, but nothing here
     * enforces it.
     */
    @ApiModelProperty(name = "expandValue", value = "关联的扩展种类值 取值范围：大于等于1000 ")
    @Column(name = "expand_value", columnDefinition = "int(11) COMMENT '关联的扩展种类值 取值范围：大于等于1000 '")
    @SaturnColumn(description = "关联的扩展种类值")
    private Integer expandValue;

    /**
     * Not null. Although the description asks whether the kind is disabled, 1 means enabled and 0
     * means disabled.
     */
    @ApiModelProperty(name = "tstatus", value = "是否被禁用，启用：1  禁用：0")
    @Column(name = "tstatus", nullable = false, columnDefinition = "int(2) COMMENT '是否被禁用，启用：1  禁用：0'")
    @SaturnColumn(description = "停启用状态")
    private Integer tstatus;

    public Integer getExpandValue() {
        return expandValue;
    }

    public void setExpandValue(Integer expandValue) {
        this.expandValue = expandValue;
    }

    public Integer getTstatus() {
        return tstatus;
    }

    public void setTstatus(Integer tstatus) {
        this.tstatus = tstatus;
    }

    public Integer getInnerValue() {
        return innerValue;
    }

    public void setInnerValue(Integer innerValue) {
        this.innerValue = innerValue;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getExpand() {
        return expand;
    }

    public void setExpand(Integer expand) {
        this.expand = expand;
    }

    /**
     * Nullable here, unlike the project name on the vertical rule entities. The database default
     * of '' applies only to inserts that leave the column out.
     */
    @ApiModelProperty("项目名")
    @Column(name = "project_name", columnDefinition = "varchar(255) default '' COMMENT '项目名'")
    @SaturnColumn(description = "项目名")
    private String projectName;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
