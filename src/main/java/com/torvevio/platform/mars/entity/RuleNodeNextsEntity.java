/*
 * Persists one directed connecting line between two rule nodes in engine_rule_node_next. Each line
 * records its evaluation order, whether it is a normal or an exception line, and an optional flow
 * condition. It also holds an optional bind variable name and, for exception lines, the exception
 * types they cover. Both endpoints are lazily loaded many-to-one references to RuleNodeEntity,
 * while toNodeCode travels with the line without being stored. The getters and setters only hold
 * values and check nothing.
 */
package com.torvevio.platform.mars.entity;

import com.torvevio.platform.common.entity.UuidEntity;
import com.torvevio.platform.saturn.engine.annotation.SaturnColumn;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * The unique index on from_node_id and to_node_id allows at most one line per ordered pair of
 * nodes. A second line from A to B is rejected by the database, while a line from B to A is still
 * allowed.
 */
@Entity
@Table(
    name = "engine_rule_node_next", 
    indexes = {
      @Index(columnList = "from_node_id , to_node_id", unique = true)
    }
)
@ApiModel(value = "RuleNodeNextsEntity", description = "规则定义节点的连接线")
@org.hibernate.annotations.Table(appliesTo = "engine_rule_node_next", comment = "规则定义节点的连接线")
public class RuleNodeNextsEntity extends UuidEntity {

  private static final long serialVersionUID = 3218912718719020074L;

  // Nullable; the empty-string column default only applies where an insert leaves the column out.
  @ApiModelProperty("项目名")
  @Column(name = "project_name", nullable = true, columnDefinition = "varchar(255) default '' comment '工程名'")
  @SaturnColumn(description = "工程名")
  private String projectName;

  // Lazy fetch loads the start node on first access, which needs an open persistence session. The
  // non-null join column means every line must have a start node before it is saved.
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "from_node_id", nullable = false, columnDefinition = "varchar(255) COMMENT '该连接线对应的节点信息（起始节点）'")
  @SaturnColumn(description = "该连接线对应的开始信息（起始节点）")
  private RuleNodeEntity fromNode;

  // The target node follows the same lazy-loading and non-null rules as fromNode.
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "to_node_id", nullable = false, columnDefinition = "varchar(255) COMMENT '该连接线对应的节点信息（目标节点）'")
  @SaturnColumn(description = "该连接线对应的开始信息（目标节点）")
  private RuleNodeEntity toNode;

  // Transient, so it is never written to or read from the table and is null on a freshly loaded
  // entity until set.
  @Transient
  private String toNodeCode;

  // Starts at 100 on new instances so the non-null column is filled when no order is given. It
  // sets the order in which lines are judged; for example, a line with sort 10 is judged before
  // one left at 100.
  @ApiModelProperty(name = "sort", value = "连接线的判定顺序")
  @Column(name = "sort", nullable = false, columnDefinition = "int(11)  COMMENT '连接线的判定顺序'")
  @SaturnColumn(description = "连接线的判定顺序")
  private Integer sort = 100;
  
  // Per the column comment, 1 marks a normal line and 2 an exception line. There is no default, so
  // it must be set before saving or the non-null column fails.
  @ApiModelProperty(name = "lineType", value = "线条类型(1：正常线；2：异常线)")
  @Column(name = "line_type", nullable = false, columnDefinition = "int(11)  COMMENT '线条类型(1：正常线；2：异常线)'")
  @SaturnColumn(description = "线条类型(1：正常线；2：异常线)")
  private Integer lineType;

  @ApiModelProperty(name = "conditions", value = "流转表达式（流转条件）", required = false)
  @Column(name = "conditions", nullable = true, columnDefinition = "varchar(255) COMMENT '流转表达式（流转条件）'")
  @SaturnColumn(description = "流转表达式（流转条件）")
  private String conditions;
  
  // An optional name of the context variable that receives the group of collection items matching
  // the filter.
  @ApiModelProperty(name = "bindParam", value = "有一些场景满足过滤条件的集合中的一组数据是要放入到一个新的集合存储到上下文中的,该参数指定这个集合的变量名", required = false)
  @Column(name = "bind_param", nullable = true, columnDefinition = "varchar(255) COMMENT '该参数指定这个集合的变量名'")
  @SaturnColumn(description = "流转表达式（流转条件）")
  private String bindParam;
  
  // Holds fully qualified exception type names as one string separated by commas. Splitting the
  // string is left to whatever code reads it.
  @ApiModelProperty(name = "exceptions", value = "异常线支持的完整异常类型（多个使用“,”分割）", required = false)
  @Column(name = "exceptions", length = 255, nullable = true, columnDefinition = "varchar(255) COMMENT '异常线支持的完整异常类型（多个使用“,”分割）'")
  @SaturnColumn(description = "异常线支持的完整异常类型")
  private String exceptions;
  
  @ApiModelProperty(name = "nextDesc", value = "连线描述", required = false)
  @Column(name = "next_desc", nullable = true, columnDefinition = "varchar(255) COMMENT '连线描述'")
  @SaturnColumn(description = "连线描述")
  private String nextDesc;

  public RuleNodeEntity getFromNode() {
	return fromNode;
  }
  
  public void setFromNode(RuleNodeEntity fromNode) {
	this.fromNode = fromNode;
  }

  public RuleNodeEntity getToNode() {
	return toNode;
  }

  public void setToNode(RuleNodeEntity toNode) {
	this.toNode = toNode;
  }

  public Integer getSort() {
	return sort;
  }

  public void setSort(Integer sort) {
	this.sort = sort;
  }
  
  public Integer getLineType() {
	return lineType;
  }

  public String getExceptions() {
	return exceptions;
  }
  
  public void setExceptions(String exceptions) {
	this.exceptions = exceptions;
  }
  
  public String getConditions() {
	return conditions;
  }
  
  public void setConditions(String conditions) {
	this.conditions = conditions;
  }
  
  public void setLineType(Integer lineType) {
	this.lineType = lineType;
  }

  public String getToNodeCode() {
	return toNodeCode;
  }

  public void setToNodeCode(String toNodeCode) {
	this.toNodeCode = toNodeCode;
  }

  public String getBindParam() {
	return bindParam;
  }

  public void setBindParam(String bindParam) {
	this.bindParam = bindParam;
  }

  public String getNextDesc() {
	return nextDesc;
  }

  public void setNextDesc(String nextDesc) {
	this.nextDesc = nextDesc;
  }
  

  public String getProjectName() {
    return projectName;
  }

  public void setProjectName(String projectName) {
    this.projectName = projectName;
  }
}
