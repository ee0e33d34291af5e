/*
 * Maps one reusable rule node template to engine_rule_template_node. It stores a unique code, a
 * name, an availability status, type codes, a runtime handler class name and a project name, along
 * with an optional group, its formal parameters and optional links to its processing source.
 * Parameters come from RuleTemplateParamsEntity rows keyed by templateNode and are split into
 * inputs and outputs by a where-filter on their type, the same way RuleNodeEntity splits its
 * actual parameters. Source links are one-to-one, with their foreign keys stored in this table,
 * and all associations load lazily.
 */
package com.torvevio.platform.mars.entity;

import com.torvevio.platform.core.entity.UuidOpEntity;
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
 * 规则节点模板：规则定义中的节点都由某一个节点模板实例化而来。
 * 处理源类型（sourceType）：1服务源、2数据视图（聚合）、3后端脚本、4数据视图（集合）、5动态脚本
 */
@Entity
@Table(name = "engine_rule_template_node")
@ApiModel(value = "RuleTemplateNodeEntity", description = "规则节点模板信息")
@org.hibernate.annotations.Table(appliesTo = "engine_rule_template_node", comment = "规则节点模板信息")
public class RuleTemplateNodeEntity extends UuidOpEntity {

  private static final long serialVersionUID = 5571294022163170812L;

  /**
   * Unique across all templates. RuleNodeEntity rows refer to a template by its id through
   * template_node_id, not by this code.
   */
  @ApiModelProperty(name = "code", value = "节点模板业务编号")
  @Column(name = "code", length = 128, nullable = false, unique = true, columnDefinition = "varchar(128) COMMENT '节点模板业务编号'")
  @SaturnColumn(description = "节点模板业务编号")
  private String code;

  @ApiModelProperty(name = "name", value = "节点模板业务名称（中文）")
  @Column(name = "name", length = 128, nullable = false, columnDefinition = "varchar(128) COMMENT '节点模板业务名称（中文）'")
  @SaturnColumn(description = "节点模板业务名称（中文）")
  private String name;

  /**
   * Initialized to 1, so a newly constructed template counts as normal until it is changed, while
   * a loaded row takes the stored value. Setting it to null fails against the not-null column on
   * write.
   */
  @ApiModelProperty(name = "nodeStatus", value = "节点可用状态，1：正常；其它值不可用")
  @Column(name = "node_status", nullable = false, columnDefinition = "int(11) COMMENT '节点可用状态，1：正常；其它值不可用'")
  @SaturnColumn(description = "节点可用状态")
  private Integer nodeStatus = 1;

  /**
   * A required integer with no range check in this class. The sourceType and extType fields beside
   * it are optional and stay null when unset.
   */
  @ApiModelProperty(name = "type", value = "节点模板类型")
  @Column(name = "type", nullable = false, columnDefinition = "int(11) COMMENT '节点模板类型'")
  @SaturnColumn(description = "节点模板类型")
  private Integer type;

  @ApiModelProperty(name = "sourceType", value = "逻辑节点的处理源类型")
  @Column(name = "source_type", nullable = true, columnDefinition = "int(11) COMMENT '逻辑节点的处理源类型'")
  @SaturnColumn(description = "逻辑节点的处理源类型")
  private Integer sourceType;

  @ApiModelProperty(name = "extType", value = "扩展节点的扩展类型")
  @Column(name = "ext_type", nullable = true, columnDefinition = "int(11) COMMENT '扩展节点的扩展类型'")
  @SaturnColumn(description = "扩展节点的扩展类型")
  private Integer extType;

  /**
   * Held only as a class name string. Nothing in this class loads or verifies the class, so a
   * wrong name only shows up where the name is used.
   */
  @ApiModelProperty(name = "ruleableClass", value = "运行时规则处理器完整类名")
  @Column(name = "ruleable_class", length = 256, nullable = true, columnDefinition = "varchar(256) COMMENT '运行时规则处理器完整类名'")
  @SaturnColumn(description = "运行时规则处理器完整类名")
  private String ruleableClass;

  /**
   * Mapped not null, as on RuleDefinitionEntity, so set it before saving instead of relying on the
   * empty-string column default.
   */
  @ApiModelProperty("项目名")
  @Column(name = "project_name", nullable = false, columnDefinition = "varchar(255) default '' comment '工程名'")
  @SaturnColumn(description = "工程名")
  private String projectName;

  /**
   * Nullable, so a template may exist outside any group. This side owns the group_id column.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "group_id", nullable = true, columnDefinition = "varchar(255) COMMENT '所属的模板分组'")
  @SaturnColumn(description = "所属的模板分组")
  private RuleTemplateGroupEntity templateGroup;

  /**
   * Both collections map the same templateNode link and differ only by the parameter row's type.
   * Rows typed 1 land here, rows typed 2 land in outputs, and any other value lands in neither.
   * These are inverse sides, so editing these sets alone persists nothing.
   */
  @SaturnColumn(description = "节点模板入参")
  @ApiModelProperty(value = "节点模板入参")
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "templateNode")
  @Where(clause = "type = 1")
  private Set<RuleTemplateParamsEntity> inputs;

  @SaturnColumn(description = "节点模板出参")
  @ApiModelProperty(value = "节点模板出参")
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "templateNode")
  @Where(clause = "type = 2")
  private Set<RuleTemplateParamsEntity> outputs;

  /**
   * Each of the four source links is nullable and independent, so the mapping lets any combination
   * of them be set. sourceType records the kind of source, using the codes in the class comment.
   */
  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "source_servicable_id", nullable = true, columnDefinition = "varchar(255) COMMENT '处理源——服务源'")
  @SaturnColumn(description = "处理源——服务源")
  private RuleSourceServicableEntity sourceServicable;

  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "source_aggregate_dataview_id", nullable = true, columnDefinition = "varchar(255) COMMENT '处理源——数据视图（聚合）'")
  @SaturnColumn(description = "处理源——数据视图（聚合）")
  private RuleSourceAggregateDataViewEntity sourceAggregateDataView;

  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "source_dataview_id", nullable = true, columnDefinition = "varchar(255) COMMENT '处理源——数据视图（集合）'")
  @SaturnColumn(description = "处理源——数据视图（集合）")
  private RuleSourceDataViewEntity sourceDataView;

  @OneToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "source_script_id", nullable = true, columnDefinition = "varchar(255) COMMENT '处理源——后端脚本'")
  @SaturnColumn(description = "处理源——后端脚本")
  private RuleSourceScriptEntity sourceScript;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Integer getNodeStatus() {
    return nodeStatus;
  }

  public void setNodeStatus(Integer nodeStatus) {
    this.nodeStatus = nodeStatus;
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

  public String getRuleableClass() {
    return ruleableClass;
  }

  public void setRuleableClass(String ruleableClass) {
    this.ruleableClass = ruleableClass;
  }

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }

  public RuleTemplateGroupEntity getTemplateGroup() {
    return templateGroup;
  }

  public void setTemplateGroup(RuleTemplateGroupEntity templateGroup) {
    this.templateGroup = templateGroup;
  }

  public Set<RuleTemplateParamsEntity> getInputs() {
    return inputs;
  }

  public void setInputs(Set<RuleTemplateParamsEntity> inputs) {
    this.inputs = inputs;
  }

  public Set<RuleTemplateParamsEntity> getOutputs() {
    return outputs;
  }

  public void setOutputs(Set<RuleTemplateParamsEntity> outputs) {
    this.outputs = outputs;
  }

  public RuleSourceServicableEntity getSourceServicable() {
    return sourceServicable;
  }

  public void setSourceServicable(RuleSourceServicableEntity sourceServicable) {
    this.sourceServicable = sourceServicable;
  }

  public RuleSourceAggregateDataViewEntity getSourceAggregateDataView() {
    return sourceAggregateDataView;
  }

  public void setSourceAggregateDataView(RuleSourceAggregateDataViewEntity sourceAggregateDataView) {
    this.sourceAggregateDataView = sourceAggregateDataView;
  }

  public RuleSourceDataViewEntity getSourceDataView() {
    return sourceDataView;
  }

  public void setSourceDataView(RuleSourceDataViewEntity sourceDataView) {
    this.sourceDataView = sourceDataView;
  }

  public RuleSourceScriptEntity getSourceScript() {
    return sourceScript;
  }

  public void setSourceScript(RuleSourceScriptEntity sourceScript) {
    this.sourceScript = sourceScript;
  }
}
