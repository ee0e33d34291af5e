/*
 * Runtime form of a custom A/B parallel branch node. It extends RuntimeDelayNode without
 * overriding realDelayed, so its reported delay is zero. mappingTransform copies the common node
 * fields, the extension type, and the paramName taken from the entity's aggregation extension.
 */
package com.torvevio.platform.mars.policy.process.cache.ext;

import com.torvevio.platform.mars.entity.RuleConcurrentAggregationEntity;
import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeDelayNode;

import org.apache.commons.lang3.Validate;

/**
 * 运行时的自定义A/B并行分支节点（type == 10），由扩展类型（extType）对应的AbstractParallelBranchExtRuleable执行
 */
public class RuntimeParallelBranchExtNode extends RuntimeDelayNode implements Mappable<RuleNodeEntity, RuntimeParallelBranchExtNode> {

  private int extType;

  private String paramName;

  @Override
  public RuntimeParallelBranchExtNode mappingTransform(RuleNodeEntity ruleNode) {
    RuntimeParallelBranchExtNode runtimeNode = doMappingTransform(RuntimeParallelBranchExtNode.class, ruleNode);
    runtimeNode.setExtType(ruleNode.getExtType() == null ? 0 : ruleNode.getExtType());
    RuleConcurrentAggregationEntity ruleAggregationExt = ruleNode.getRuleAggregationExt();
    // Unlike extType, the aggregation extension is required: without it, mapping stops with a
    // NullPointerException from Validate that carries this message, and no node is returned.
    Validate.notNull(ruleAggregationExt, "自定义A/B并行节点扩展信息为空，请检查！");
    runtimeNode.setParamName(ruleAggregationExt.getParamName());
    return runtimeNode;
  }

  public int getExtType() {
    return extType;
  }

  public void setExtType(int extType) {
    this.extType = extType;
  }

  public String getParamName() {
    return paramName;
  }

  public void setParamName(String paramName) {
    this.paramName = paramName;
  }
}
