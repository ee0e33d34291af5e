/*
 * Executor contract for end nodes: it fixes the reported node type to the END value and leaves
 * doProcess and description to implementers.
 */
package com.torvevio.platform.mars.policy.process.rule.end;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.rule.Ruleable;

/**
 * 结束节点的执行器
 */
public interface EndRuleable<T extends RuntimeNode> extends Ruleable<T> {
  @Override
  default int getType() {
    return RuntimeNodeType.END.getValue();
  }

  String description();
}
