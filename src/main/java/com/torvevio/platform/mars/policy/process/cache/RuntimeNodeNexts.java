/*
 * Runtime copy of one outgoing line of a node. It is built from a RuleNodeNextsEntity by the
 * package-private mapping method, which RuntimeNode.doMappingTransform calls for each next; all
 * other members are plain accessors.
 */
package com.torvevio.platform.mars.policy.process.cache;

import com.torvevio.platform.mars.entity.RuleNodeNextsEntity;

/**
 * 运行时节点的后续连线：目标节点编号、连线类型（1正常线；2异常线）、判定顺序、流转条件、绑定参数、异常类型
 */
public class RuntimeNodeNexts {

  private String toNodeCode;

  private Integer lineType;

  private Integer sort;

  private String conditions;

  private String bindParam;

  private String exceptions;

  static RuntimeNodeNexts mapping(RuleNodeNextsEntity source) {
    RuntimeNodeNexts target = new RuntimeNodeNexts();
    // The target is stored by code, not by reference. The code of an attached target node object
    // is preferred, and the entity's own toNodeCode is used only when no target node object is
    // attached, so the runtime line refers to its target only through this code.
    target.setToNodeCode(source.getToNode() != null ? source.getToNode().getCode() : source.getToNodeCode());
    target.setLineType(source.getLineType());
    target.setSort(source.getSort());
    target.setConditions(source.getConditions());
    target.setBindParam(source.getBindParam());
    target.setExceptions(source.getExceptions());
    return target;
  }

  public String getToNodeCode() {
    return toNodeCode;
  }

  public void setToNodeCode(String toNodeCode) {
    this.toNodeCode = toNodeCode;
  }

  public Integer getLineType() {
    return lineType;
  }

  public void setLineType(Integer lineType) {
    this.lineType = lineType;
  }

  public Integer getSort() {
    return sort;
  }

  public void setSort(Integer sort) {
    this.sort = sort;
  }

  public String getConditions() {
    return conditions;
  }

  public void setConditions(String conditions) {
    this.conditions = conditions;
  }

  public String getBindParam() {
    return bindParam;
  }

  public void setBindParam(String bindParam) {
    this.bindParam = bindParam;
  }

  public String getExceptions() {
    return exceptions;
  }

  public void setExceptions(String exceptions) {
    this.exceptions = exceptions;
  }
}
