/*
 * Runtime copy of one input or output parameter of a node. It is built from a RuleNodeParamsEntity
 * by the package-private mapping method, which RuntimeNode.doMappingTransform calls for every
 * input and output; the other members are plain accessors.
 */
package com.torvevio.platform.mars.policy.process.cache;

import com.torvevio.platform.mars.entity.RuleNodeParamsEntity;

/**
 * 运行时节点的出参/入参：节点模板参数名（形参）与规则上下文参数名（实参）的绑定，或者固定值
 */
public class RuntimeNodeParams {

  private Integer type;

  private String paramType;

  private String templateParamName;

  private String contextParamName;

  private String fixedValue;

  private Boolean nullable;

  static RuntimeNodeParams mapping(RuleNodeParamsEntity source) {
    RuntimeNodeParams target = new RuntimeNodeParams();
    // type and the other string fields are copied as they are, nulls included.
    target.setType(source.getType());
    target.setParamType(source.getParamType());
    target.setTemplateParamName(source.getTemplateParamName());
    target.setContextParamName(source.getContextParamName());
    target.setFixedValue(source.getFixedValue());
    // A missing nullable flag becomes Boolean.FALSE, so getNullable on a mapped object never
    // returns null; setNullable itself does not guard against null.
    target.setNullable(source.getNullable() == null ? Boolean.FALSE : source.getNullable());
    return target;
  }

  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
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

  public String getFixedValue() {
    return fixedValue;
  }

  public void setFixedValue(String fixedValue) {
    this.fixedValue = fixedValue;
  }

  public Boolean getNullable() {
    return nullable;
  }

  public void setNullable(Boolean nullable) {
    this.nullable = nullable;
  }
}
