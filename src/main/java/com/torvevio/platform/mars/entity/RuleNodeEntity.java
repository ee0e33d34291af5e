/*
 * Maps one node of a rule definition to engine_rule_nodes. Required many-to-one links tie it to
 * the template it instantiates and to the definition it belongs to. Its parameters come from a
 * single RuleNodeParamsEntity table, split into inputs and outputs by a where-filter on the
 * parameter's type. Its outgoing connections come from RuleNodeNextsEntity rows keyed by fromNode,
 * and optional one-to-one links hold lock, aggregation and timer extension data. Every association
 * is lazy and is fetched on first access within an open session.
 */
package com.torvevio.platform.mars.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

/**
 * 规则定义中的一个节点：节点模板在某一个规则定义中的一次具体使用（实例）。
 * 节点类型：1条件、2逻辑、3锁、4开始、5结束、6并行分支、7并发汇聚、8计时、9业务扩展、10并行扩展、11条件扩展
 */
@Entity
@Table(name = "engine_rule_nodes")
@ApiModel(value = "RuleNodeEntity", description = "规则定义中的节点信息")
@org.hibernate.annotations.Table(appliesTo = "engine_rule_nodes", comment = "规则定义中的节点信息")
public class RuleNodeEntity extends UuidEntity {

  private static final long serialVersionUID = -3372918102717712052L;

  @ApiModelProperty("项目名")
  @Column(name = "project_name", nullable = true, columnDefinition = "varchar(255) default '' comment '工程名'")
  @SaturnColumn(description = "工程名")
  private String projectName;

  /**
   * A nullable Boolean, so it can be true, false or null. The getter returns it as it is, and
   * callers that unbox it must handle null.
   */
  @ApiModelProperty(name = "edited", value = "节点是否被编辑过")
  @Column(name = "edited", nullable = true, columnDefinition = "bit(1) COMMENT '节点是否被编辑过'")
  @SaturnColumn(description = "节点是否被编辑过")
  private Boolean edited;

  /**
   * Unique across the whole table, not per definition, so two definitions cannot reuse the same
   * node code.
   */
  @ApiModelProperty(name = "code", value = "节点业务编号（全局唯一）")
  @Column(name = "code", length = 128, nullable = false, unique = true, columnDefinition = "varchar(128) COMMENT '节点业务编号（全局唯一）'")
  @SaturnColumn(description = "节点业务编号（全局唯一）")
  private String code;

  /**
   * Required. The numeric meanings are listed in the class comment, and the not-null column
   * rejects a null value on write.
   */
  @ApiModelProperty(name = "type", value = "节点类型")
  @Column(name = "type", nullable = false, columnDefinition = "int(11) COMMENT '节点类型'")
  @SaturnColumn(description = "节点类型")
  private Integer type;

  /**
   * An optional integer with no range check here, which stays null when unset, as does extType.
   */
  @ApiModelProperty(name = "sourceType", value = "逻辑节点的处理源类型")
  @Column(name = "source_type", nullable = true, columnDefinition = "int(11) COMMENT '逻辑节点的处理源类型'")
  @SaturnColumn(description = "逻辑节点的处理源类型")
  private Integer sourceType;

  @ApiModelProperty(name = "extType", value = "扩展节点的扩展类型")
  @Column(name = "ext_type", nullable = true, columnDefinition = "int(11) COMMENT '扩展节点的扩展类型'")
  @SaturnColumn(description = "扩展节点的扩展类型")
  private Integer extType;

  /**
   * Required link. The template_node_id column is not null, so a node must reference a
   * RuleTemplateNodeEntity before it is inserted.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "template_node_id", nullable = false, columnDefinition = "varchar(255) COMMENT '使用的节点模板'")
  @SaturnColumn(description = "使用的节点模板")
  private RuleTemplateNodeEntity templateNode;

  /**
   * Owning side of RuleDefinitionEntity.nodes. Setting this field is what writes definition_id,
   * and it must be non-null on insert.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "definition_id", nullable = false, columnDefinition = "varchar(255) COMMENT '所属的规则定义'")
  @SaturnColumn(description = "所属的规则定义")
  private RuleDefinitionEntity definition;

  /**
   * Filters on the parameter row's own type column, not on this node's type. With parameter rows
   * typed 1, 1 and 2, inputs holds two rows and outputs holds one, and a row with any other type
   * appears in neither set.
   */
  @SaturnColumn(description = "节点入参")
  @ApiModelProperty(value = "节点入参")
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "node")
  @Where(clause = "type = 1")
  private Set<RuleNodeParamsEntity> inputs;

  @SaturnColumn(description = "节点出参")
  @ApiModelProperty(value = "节点出参")
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "node")
  @Where(clause = "type = 2")
  private Set<RuleNodeParamsEntity> outputs;

  /**
   * Inverse side of RuleNodeNextsEntity.fromNode. Only connections whose fromNode is this node are
   * loaded, and changes made to this set alone are not persisted.
   */
  @SaturnColumn(description = "节点的后续连接线")
  @ApiModelProperty(value = "节点的后续连接线")
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "fromNode")
  private Set<RuleNodeNextsEntity> nexts;

  /**
   * This table holds the foreign key in lock_ext_id. The column is nullable, so a node without
   * lock data leaves the link empty.
   */
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "lock_ext_id", nullable = true, columnDefinition = "varchar(255) COMMENT '锁节点扩展信息'")
  @SaturnColumn(description = "锁节点扩展信息")
  private RuleLockNodeEntity ruleLockExt;

  /**
   * Follows the same pattern as the lock link, with the key stored in aggregation_ext_id.
   */
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "aggregation_ext_id", nullable = true, columnDefinition = "varchar(255) COMMENT 'A/B并行分支扩展信息'")
  @SaturnColumn(description = "A/B并行分支扩展信息")
  private RuleConcurrentAggregationEntity ruleAggregationExt;

  /**
   * Follows the same pattern, with the key stored in timer_ext_id.
   */
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "timer_ext_id", nullable = true, columnDefinition = "varchar(255) COMMENT '计时节点扩展信息'")
  @SaturnColumn(description = "计时节点扩展信息")
  private RuleTimerNodeEntity ruleTimerExt;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  public Integer getSourceType() {
    return sourceType;
  }

  public void setSourceType(Integer sourceType) {
    this.sourceType = sourceType;
  }

  public Integer getExtType() {
    return extType;
  }

  public void setExtType(Integer extType) {
    this.extType = extType;
  }

  public RuleTemplateNodeEntity getTemplateNode() {
    return templateNode;
  }

  public void setTemplateNode(RuleTemplateNodeEntity templateNode) {
    this.templateNode = templateNode;
  }

  public RuleDefinitionEntity getDefinition() {
    return definition;
  }

  public void setDefinition(RuleDefinitionEntity definition) {
    this.definition = definition;
  }

  public Set<RuleNodeParamsEntity> getInputs() {
    return inputs;
  }

  public void setInputs(Set<RuleNodeParamsEntity> inputs) {
    this.inputs = inputs;
  }

  public Set<RuleNodeParamsEntity> getOutputs() {
    return outputs;
  }

  public void setOutputs(Set<RuleNodeParamsEntity> outputs) {
    this.outputs = outputs;
  }

  public Set<RuleNodeNextsEntity> getNexts() {
    return nexts;
  }

  public void setNexts(Set<RuleNodeNextsEntity> nexts) {
    this.nexts = nexts;
  }

  public RuleLockNodeEntity getRuleLockExt() {
    return ruleLockExt;
  }

  public void setRuleLockExt(RuleLockNodeEntity ruleLockExt) {
    this.ruleLockExt = ruleLockExt;
  }

  public RuleConcurrentAggregationEntity getRuleAggregationExt() {
    return ruleAggregationExt;
  }

  public void setRuleAggregationExt(RuleConcurrentAggregationEntity ruleAggregationExt) {
    this.ruleAggregationExt = ruleAggregationExt;
  }

  public RuleTimerNodeEntity getRuleTimerExt() {
    return ruleTimerExt;
  }

  public void setRuleTimerExt(RuleTimerNodeEntity ruleTimerExt) {
    this.ruleTimerExt = ruleTimerExt;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public Boolean getEdited() {
    return edited;
  }

  public void setEdited(Boolean edited) {
    this.edited = edited;
  }
}
