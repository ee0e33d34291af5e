/*
 * Base for every runtime node: it holds the fields a node needs during one run and provides
 * doMappingTransform, which builds a fresh node of a given subclass from a rule node entity.
 * Subclasses call doMappingTransform first and then add their own extension data. instanceId is
 * the one field the mapping never fills, so it stays null until the caller sets it.
 */
package com.torvevio.platform.mars.policy.process.cache;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.entity.RuleNodeNextsEntity;
import com.torvevio.platform.mars.entity.RuleNodeParamsEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.Validate;

/**
 * 运行时节点的父类：规则节点定义（RuleNodeEntity）在一次规则实例运行中的运行期结构。
 * 同一个规则实例中的所有节点共享同一个instanceId
 */
public abstract class RuntimeNode {

  private String id;

  private String code;

  private RuntimeNodeType type;

  private Integer sourceType;

  private String instanceId;

  private Set<RuntimeNodeParams> inputs;

  private Set<RuntimeNodeParams> outputs;

  /**
   * Outgoing lines to following nodes, one entry per RuleNodeNextsEntity of the source.
   */
  private Set<RuntimeNodeNexts> nexts;

  /**
   * 将规则节点定义中的通用信息（编号、类型、出入参、后续连线）映射到一个新的运行时节点对象上，
   * 各具体节点的{@link Mappable#mappingTransform(RuleNodeEntity)}在此基础上补充自己的扩展信息
   */
  public static <T extends RuntimeNode> T doMappingTransform(Class<T> runtimeNodeClass, RuleNodeEntity source) {
    Validate.notNull(runtimeNodeClass, "映射运行时节点时，必须指定运行时节点类型");
    Validate.notNull(source, "映射运行时节点时，必须传入规则节点定义");
    T target;
    try {
      // The class needs a no-argument constructor reachable by reflection; an abstract class, a
      // missing constructor or a constructor that throws surfaces as IllegalArgumentException
      // wrapping the reflective cause.
      target = runtimeNodeClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    target.setId(source.getId());
    target.setCode(source.getCode());
    // A null entity type stays null and is not looked up; otherwise findByValue decides what an
    // unknown value yields.
    target.setType(source.getType() == null ? null : RuntimeNodeType.findByValue(source.getType()));
    target.setSourceType(source.getSourceType());
    // Null input, output and next lists on the entity become empty sets, so after mapping these
    // three sets are never null; LinkedHashSet keeps the entity's iteration order.
    Set<RuntimeNodeParams> inputs = new LinkedHashSet<>();
    if (source.getInputs() != null) {
      for (RuleNodeParamsEntity item : source.getInputs()) {
        inputs.add(RuntimeNodeParams.mapping(item));
      }
    }
    target.setInputs(inputs);
    Set<RuntimeNodeParams> outputs = new LinkedHashSet<>();
    if (source.getOutputs() != null) {
      for (RuleNodeParamsEntity item : source.getOutputs()) {
        outputs.add(RuntimeNodeParams.mapping(item));
      }
    }
    target.setOutputs(outputs);
    Set<RuntimeNodeNexts> nexts = new LinkedHashSet<>();
    if (source.getNexts() != null) {
      for (RuleNodeNextsEntity item : source.getNexts()) {
        nexts.add(RuntimeNodeNexts.mapping(item));
      }
    }
    target.setNexts(nexts);
    return target;
  }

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

  public RuntimeNodeType getType() {
    return type;
  }

  public void setType(RuntimeNodeType type) {
    this.type = type;
  }

  public Integer getSourceType() {
    return sourceType;
  }

  public void setSourceType(Integer sourceType) {
    this.sourceType = sourceType;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }

  public Set<RuntimeNodeParams> getInputs() {
    return inputs;
  }

  public void setInputs(Set<RuntimeNodeParams> inputs) {
    this.inputs = inputs;
  }

  public Set<RuntimeNodeParams> getOutputs() {
    return outputs;
  }

  public void setOutputs(Set<RuntimeNodeParams> outputs) {
    this.outputs = outputs;
  }

  public Set<RuntimeNodeNexts> getNexts() {
    return nexts;
  }

  public void setNexts(Set<RuntimeNodeNexts> nexts) {
    this.nexts = nexts;
  }
}
