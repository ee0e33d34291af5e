/*
 * Maps one input or output parameter of a node template to the engine_rule_template_params table.
 * Each row points at its node template through a lazily loaded many-to-one link stored in
 * node_template_id. It also carries the parameter's name, label, description, type name,
 * nullability flag and an optional binding value. The class is a plain holder with getters and
 * setters and applies no checks of its own; the non-null column declarations are what reject
 * incomplete rows on save.
 */
package com.torvevio.platform.mars.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 模板的自带的参数信息
 *
 */
@Entity
@Table(name = "engine_rule_template_params")
@ApiModel(value = "RuleTemplateParamsEntity", description = "节点模板的出参或入参信息说明")
@org.hibernate.annotations.Table(appliesTo = "engine_rule_template_params", comment = "节点模板的出参或入参信息说明")
public class RuleTemplateParamsEntity extends UuidEntity {

    private static final long serialVersionUID = 3218912718719020074L;

  /**
   * Unlike the group entity's project name, this column allows null, so a parameter can be saved
   * without a project.
   */
  @ApiModelProperty("项目名")
  @Column(name = "project_name", nullable = true, columnDefinition = "varchar(255) default '' comment '工程名'")
  @SaturnColumn(description = "工程名")
  private String projectName;
    
    /**
     * Owning side of the link to the node template, so the foreign key is written from this field.
     * It is declared non-null, so every parameter must be given a template before it is saved; the
     * template itself is fetched only when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "node_template_id", nullable = false, columnDefinition = "varchar(255) COMMENT '对应的节点模板信息'")
    @SaturnColumn(description = "对应的节点模板信息")
    private RuleTemplateNodeEntity templateNode;
    
    /**
     * Per the column note, 1 marks an input parameter and 2 an output parameter; nothing here
     * rejects other values.
     */
    @ApiModelProperty(name = "type", value = "出参还是入参：1、入参；2、出参")
    @Column(name = "type", nullable = false, columnDefinition = "int(11)  COMMENT '出参还是入参：1、入参；2、出参'")
    @SaturnColumn(description = "出参还是入参：1、入参；2、出参")
    private Integer type;
    
    @ApiModelProperty(name = "paramDesc", value = "参数中文说明")
    @Column(name = "param_desc", length = 512, nullable = false, columnDefinition = "varchar(512)  COMMENT '参数中文说明'")
    @SaturnColumn(description = "参数中文说明")
    private String paramDesc;
    
    @ApiModelProperty(name = "paramName", value = "参数名")
    @Column(name = "param_name", length = 128, nullable = false, columnDefinition = "varchar(128)  COMMENT '参数名'")
    @SaturnColumn(description = "参数名")
    private String paramName;
    
    @ApiModelProperty(name = "paramLabel", value = "参数中文名")
    @Column(name = "param_label", length = 255, nullable = false, columnDefinition = "varchar(255)  COMMENT '参数中文名'")
    @SaturnColumn(description = "参数中文名")
    private String paramLabel;
    
    /**
     * Apart from the project name, this is the only text column that may be null, so a parameter
     * with no binding can leave it empty.
     */
    @ApiModelProperty(name = "bindEngineParam", value = "来源于可能的页面引擎的绑定值")
    @Column(name = "bind_engine_param", length = 128, nullable = true, columnDefinition = "varchar(128)  COMMENT '来源于可能的页面引擎的绑定值'")
    @SaturnColumn(description = "来源于可能的页面引擎的绑定值")
    private String bindEngineParam;
    
    /**
     * No length attribute is given, but the column definition fixes it at varchar(128), which is
     * what the generated schema uses.
     */
    @ApiModelProperty(name = "paramType", value = "参数类型（八大类型、Object、Collections？）")
    @Column(name = "param_type", nullable = false, columnDefinition = "varchar(128)  COMMENT '参数类型'")
    @SaturnColumn(description = "参数类型")
    private String paramType;
    
    /**
     * A boxed Boolean stored as bit(1) and declared non-null, so it must be set explicitly;
     * leaving it null fails on save.
     */
    @ApiModelProperty(name = "nullable", value = "参数是否可为null")
    @SaturnColumn(description = "参数是否可为null")
    @Column(name = "nullable", nullable = false, columnDefinition = "bit(1) comment '参数是否可为null'")
    private Boolean nullable;
    
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getParamDesc() {
        return paramDesc;
    }

    public void setParamDesc(String paramDesc) {
        this.paramDesc = paramDesc;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public Boolean getNullable() {
        return nullable;
    }

    public void setNullable(Boolean nullable) {
        this.nullable = nullable;
    }

    public RuleTemplateNodeEntity getTemplateNode() {
        return templateNode;
    }

    /**
     * Setting the template here is what links the parameter to it in the database.
     */
    public void setTemplateNode(RuleTemplateNodeEntity templateNode) {
        this.templateNode = templateNode;
    }

    public String getBindEngineParam() {
        return bindEngineParam;
    }

    public void setBindEngineParam(String bindEngineParam) {
        this.bindEngineParam = bindEngineParam;
    }

    public String getParamLabel() {
        return paramLabel;
    }

    public void setParamLabel(String paramLabel) {
        this.paramLabel = paramLabel;
    }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
