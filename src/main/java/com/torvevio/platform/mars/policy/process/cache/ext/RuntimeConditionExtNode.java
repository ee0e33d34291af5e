/*
 * Runtime form of a custom condition node. It extends RuntimeDelayNode without overriding
 * realDelayed, so getDelay reports zero. mappingTransform fills the common node fields and then
 * the extension type.
 */
package com.torvevio.platform.mars.policy.process.cache.ext;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeDelayNode;

/**
 * 运行时的自定义条件判定节点（type == 11），由扩展类型（extType）对应的AbstractConditionExtRuleable执行
 */
public class RuntimeConditionExtNode extends RuntimeDelayNode implements Mappable<RuleNodeEntity, RuntimeConditionExtNode> {

  private int extType;

  @Override
  public RuntimeConditionExtNode mappingTransform(RuleNodeEntity ruleNode) {
    RuntimeConditionExtNode runtimeNode = doMappingTransform(RuntimeConditionExtNode.class, ruleNode);
    // A null extType on the entity maps to 0.
    runtimeNode.setExtType(ruleNode.getExtType() == null ? 0 : ruleNode.getExtType());
    return runtimeNode;
  }

  public int getExtType() {
    return extType;
  }

  public void setExtType(int extType) {
    this.extType = extType;
  }
}
