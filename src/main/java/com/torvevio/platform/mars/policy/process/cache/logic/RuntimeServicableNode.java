/*
 * Runtime form of a logic node whose source is a service: mappingTransform fills the common node
 * fields and then copies the service method name from the template node's service source, the only
 * extra field this node has.
 */
package com.torvevio.platform.mars.policy.process.cache.logic;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.entity.RuleSourceServicableEntity;
import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

import org.apache.commons.lang3.Validate;

/**
 * 运行时的服务源逻辑节点，servicableMethod为完整的服务源方法名
 */
public class RuntimeServicableNode extends RuntimeLogicAble implements Mappable<RuleNodeEntity, RuntimeServicableNode> {

  private String servicableMethod;

  @Override
  public RuntimeServicableNode mappingTransform(RuleNodeEntity ruleNode) {
    RuntimeServicableNode runtimeServicableNode = doMappingTransform(RuntimeServicableNode.class, ruleNode);
    RuleTemplateNodeEntity templateNode = ruleNode.getTemplateNode();
    // A null template node and a template without a service source both yield null, and the check
    // below then throws a NullPointerException carrying the node code.
    RuleSourceServicableEntity sourceServicable = templateNode == null ? null : templateNode.getSourceServicable();
    Validate.notNull(sourceServicable, "解析处理源是“服务源”的节点定义[%s]时，未发现指定的服务源信息", ruleNode.getCode());
    runtimeServicableNode.setServicableMethod(sourceServicable.getServicableMethod());
    return runtimeServicableNode;
  }

  public String getServicableMethod() {
    return servicableMethod;
  }

  public void setServicableMethod(String servicableMethod) {
    this.servicableMethod = servicableMethod;
  }
}
