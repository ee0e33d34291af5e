/*
 * Holds the copy of a rule definition used by one run of a rule instance: plain fields taken from
 * the definition, the instanceId of that run and the set of runtime nodes. It has no logic of its
 * own; each accessor reads or writes one field, and the getters return the stored references
 * themselves, so a caller that changes the returned set changes this definition.
 */
package com.torvevio.platform.mars.policy.process.cache;

import java.util.Set;

/**
 * 一次规则实例运行所使用的规则定义（由RuleDefinitionEntity复制而来），instanceId标识这一次运行
 */
public class RuntimeDefinition {

  private String id;

  private String code;

  private String cverion;

  private String desc;

  private String returnParam;

  private String extParams;

  private String instanceId;

  /**
   * Null until setNodes is called; nothing in this class fills it.
   */
  private Set<RuntimeNode> nodes;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getCverion() {
    return cverion;
  }

  public void setCverion(String cverion) {
    this.cverion = cverion;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public String getReturnParam() {
    return returnParam;
  }

  public void setReturnParam(String returnParam) {
    this.returnParam = returnParam;
  }

  public String getExtParams() {
    return extParams;
  }

  public void setExtParams(String extParams) {
    this.extParams = extParams;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }

  public Set<RuntimeNode> getNodes() {
    return nodes;
  }

  public void setNodes(Set<RuntimeNode> nodes) {
    this.nodes = nodes;
  }
}
