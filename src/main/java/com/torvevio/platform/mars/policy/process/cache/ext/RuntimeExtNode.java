/*
 * Runtime form of a business extension node: mappingTransform copies the common node fields
 * through doMappingTransform and then adds the extension type, the only extra state this node
 * carries.
 */
package com.torvevio.platform.mars.policy.process.cache.ext;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;

/**
 * 运行时的业务扩展节点（type == 9），由扩展类型（extType）对应的AbstractExtRuleable执行
 */
public class RuntimeExtNode extends RuntimeNode implements Mappable<RuleNodeEntity, RuntimeExtNode> {

  private int extType;

  @Override
  public RuntimeExtNode mappingTransform(RuleNodeEntity ruleNode) {
    RuntimeExtNode runtimeExtNode = doMappingTransform(RuntimeExtNode.class, ruleNode);
    // A missing extType becomes 0, because the field is a primitive int.
    runtimeExtNode.setExtType(ruleNode.getExtType() == null ? 0 : ruleNode.getExtType());
    return runtimeExtNode;
  }

  public int getExtType() {
    return extType;
  }

  public void setExtType(int extType) {
    this.extType = extType;
  }
}
