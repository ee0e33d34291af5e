/*
 * Maps one actual parameter of a rule node to engine_rule_node_params. It pairs a template
 * parameter name with a context parameter name or a fixed value, and stores a label, description,
 * type text and nullability flag. Each row belongs to exactly one RuleNodeEntity through node_id,
 * and its type column decides whether the node's inputs or outputs collection picks it up. The
 * class only stores these values; no binding or value check happens here.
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
 * 规则节点的实参信息：把节点模板上的一个参数（templateParamName）绑定到规则运行上下文中的一个参数（contextParamName）
 */
@Entity
@Table(name = "engine_rule_node_params")
@ApiModel(value = "RuleNodeParamsEntity", description = "规则定义节点的出参或入参信息")
@org.hibernate.annotations.Table(appliesTo = "engine_rule_node_params", comment = "规则定义节点的出参或入参信息")
public class RuleNodeParamsEntity extends UuidEntity {

  private static final long serialVersionUID = 6912483320935512718L;

  /**
   * Nullable here, unlike on RuleDefinitionEntity, so parameter rows may be saved without a
   * project name.
   */
  @ApiModelProperty("项目名")
  @Column(name = "project_name", nullable = true, columnDefinition = "varchar(255) default '' comment '工程名'")
  @SaturnColumn(description = "工程名")
  private String projectName;

  @ApiModelProperty(name = "paramLabel", value = "参数中文名")
  @Column(name = "param_label", length = 255, nullable = true, columnDefinition = "varchar(255)  COMMENT '参数中文名'")
  @SaturnColumn(description = "参数中文名")
  private String paramLabel;

  /**
   * This column and contextParamName are both nullable, and the mapping does not tie them
   * together. Which source applies is decided by the code that reads them.
   */
  @ApiModelProperty(name = "fixedValue", value = "入参来源——固定值（与上下文绑定二选一）")
  @Column(name = "fixed_value", length = 255, nullable = true, columnDefinition = "varchar(255)  COMMENT '入参来源——固定值'")
  @SaturnColumn(description = "入参来源——固定值")
  private String fixedValue;

  /**
   * Owning side of RuleNodeEntity.inputs and outputs. Setting it writes node_id, which is required
   * on insert.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "node_id", nullable = false, columnDefinition = "varchar(255) COMMENT '对应的规则节点'")
  @SaturnColumn(description = "对应的规则节点")
  private RuleNodeEntity node;

  /**
   * Must be 1 or 2 for the row to be visible through its node. A row saved with type 2 shows up in
   * node.getOutputs(), a row saved with 3 appears in neither collection, and nothing here rejects
   * such values.
   */
  @ApiModelProperty(name = "type", value = "出参还是入参：1、入参；2、出参")
  @Column(name = "type", nullable = false, columnDefinition = "int(11)  COMMENT '出参还是入参：1、入参；2、出参'")
  @SaturnColumn(description = "出参还是入参：1、入参；2、出参")
  private Integer type;

  @ApiModelProperty(name = "paramDesc", value = "参数中文说明")
  @Column(name = "param_desc", length = 512, nullable = false, columnDefinition = "varchar(512)  COMMENT '参数中文说明'")
  @SaturnColumn(description = "参数中文说明")
  private String paramDesc;

  @ApiModelProperty(name = "paramType", value = "参数类型")
  @Column(name = "param_type", nullable = false, columnDefinition = "varchar(128)  COMMENT '参数类型'")
  @SaturnColumn(description = "参数类型")
  private String paramType;

  /**
   * Required and limited to 128 characters by its column definition, while contextParamName, which
   * has the same width, may be null.
   */
  @ApiModelProperty(name = "templateParamName", value = "对应的节点模板参数名（形参）")
  @Column(name = "template_param_name", length = 128, nullable = false, columnDefinition = "varchar(128)  COMMENT '对应的节点模板参数名（形参）'")
  @SaturnColumn(description = "对应的节点模板参数名（形参）")
  private String templateParamName;

  @ApiModelProperty(name = "contextParamName", value = "绑定的规则上下文参数名（实参）")
  @Column(name = "context_param_name", length = 128, nullable = true, columnDefinition = "varchar(128)  COMMENT '绑定的规则上下文参数名（实参）'")
  @SaturnColumn(description = "绑定的规则上下文参数名（实参）")
  private String contextParamName;

  /**
   * The field carries the same name as its column. It is a Boolean that may itself be null, so
   * callers that unbox it must handle null.
   */
  @ApiModelProperty(name = "nullable", value = "参数是否可为null")
  @Column(name = "nullable", nullable = true, columnDefinition = "bit(1) comment '参数是否可为null'")
  @SaturnColumn(description = "参数是否可为null")
  private Boolean nullable;

  public RuleNodeEntity getNode() {
    return node;
  }

  public void setNode(RuleNodeEntity node) {
    this.node = node;
  }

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

  public String getParamType() {
    return paramType;
  }

  public void setParamType(String paramType) {
    this.paramType = paramType;
  }

  public String getTemplateParamName() {
    return templateParamName;
  }

  public void setTemplateParamName(String templateParamName) {
    this.templateParamName = templateParamName;
  }

  public String getContextParamName() {
    return contextParamName;
  }

  public void setContextParamName(String contextParamName) {
    this.contextParamName = contextParamName;
  }

  public Boolean getNullable() {
    return nullable;
  }

  public void setNullable(Boolean nullable) {
    this.nullable = nullable;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public String getParamLabel() {
    return paramLabel;
  }

  public void setParamLabel(String paramLabel) {
    this.paramLabel = paramLabel;
  }

  public String getFixedValue() {
    return fixedValue;
  }

  public void setFixedValue(String fixedValue) {
    this.fixedValue = fixedValue;
  }
}
