/*
 * Static lookup table from an integer node key to the runtime node class that represents it, built
 * once when the class loads and exposed read-only. Ordinary nodes use their RuntimeNodeType value
 * as key, while logic nodes use type * 10 + sourceType, so a caller must compute that combined key
 * before looking up a logic node.
 */
package com.torvevio.platform.mars.policy.process.cache;

import com.torvevio.platform.mars.policy.process.cache.end.RuntimeEndNode;
import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeConditionExtNode;
import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeExtNode;
import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeParallelBranchExtNode;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeAggregateDataViewNode;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeDynamicScriptNode;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeScriptNode;
import com.torvevio.platform.mars.policy.process.cache.logic.RuntimeServicableNode;
import com.torvevio.platform.mars.policy.process.cache.mutex.RuntimeMutexNode;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeConcurrentAggregationNode;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeConditionNode;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeParallelBranchNode;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeStartNode;
import com.torvevio.platform.mars.policy.process.cache.waiter.RuntimeTimerNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 节点类型到运行时节点类的映射。逻辑节点（type == 2）的键为 type * 10 + sourceType
 * （21服务源、22数据视图（聚合）、23后台脚本、25动态脚本），其它节点的键为节点类型本身
 */
public final class RuntimeNodeMapping {

  /**
   * Unmodifiable, so put or remove on it throws UnsupportedOperationException; a key with no entry
   * gives null from get.
   */
  public static final Map<Integer, Class<? extends RuntimeNode>> MAPPING;

  static {
    Map<Integer, Class<? extends RuntimeNode>> mapping = new HashMap<>();
    mapping.put(RuntimeNodeType.CONDITION.getValue(), RuntimeConditionNode.class);
    mapping.put(RuntimeNodeType.LOCK.getValue(), RuntimeMutexNode.class);
    mapping.put(RuntimeNodeType.BEGIN.getValue(), RuntimeStartNode.class);
    mapping.put(RuntimeNodeType.END.getValue(), RuntimeEndNode.class);
    mapping.put(RuntimeNodeType.CONCURRENCY.getValue(), RuntimeParallelBranchNode.class);
    mapping.put(RuntimeNodeType.MERGE.getValue(), RuntimeConcurrentAggregationNode.class);
    mapping.put(RuntimeNodeType.TIMER.getValue(), RuntimeTimerNode.class);
    mapping.put(RuntimeNodeType.CUSTOM.getValue(), RuntimeExtNode.class);
    mapping.put(RuntimeNodeType.CUSTOM_CONCURRENCY.getValue(), RuntimeParallelBranchExtNode.class);
    mapping.put(RuntimeNodeType.CUSTOM_CONDITION.getValue(), RuntimeConditionExtNode.class);
    // Logic node keys: type 2 with sourceType 1 gives 2 * 10 + 1 = 21, the service source class;
    // 22, 23 and 25 follow the same rule, and there is no entry for 24. These keys must not equal
    // any RuntimeNodeType value put above, or one put would overwrite the other.
    mapping.put(21, RuntimeServicableNode.class);
    mapping.put(22, RuntimeAggregateDataViewNode.class);
    mapping.put(23, RuntimeScriptNode.class);
    mapping.put(25, RuntimeDynamicScriptNode.class);
    MAPPING = Collections.unmodifiableMap(mapping);
  }

  private RuntimeNodeMapping() {
  }
}
