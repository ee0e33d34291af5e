/*
 * Collects, from every node of a runtime definition, the outgoing lines of type 1 that lead to the
 * given end code, and returns them as an unordered set.
 */
package com.torvevio.platform.mars.policy.process.runtime.service;

import com.torvevio.platform.mars.policy.process.cache.RuntimeDefinition;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeNexts;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * RuntimeNodeNextsService简单实现
 */
@Component("simpleRuntimeNodeNextsService")
public class SimpleRuntimeNodeNextsService implements RuntimeNodeNextsService {

  @Override
  public Set<RuntimeNodeNexts> findByEndCode(RuntimeDefinition definition, String endCode) {
    Set<RuntimeNodeNexts> result = new HashSet<>();
    // A null definition, a null node set or a blank code gives an empty set, never null.
    if (definition == null || definition.getNodes() == null || StringUtils.isBlank(endCode)) {
      return result;
    }
    for (RuntimeNode node : definition.getNodes()) {
      // A node without outgoing lines contributes nothing.
      if (node.getNexts() == null) {
        continue;
      }
      for (RuntimeNodeNexts next : node.getNexts()) {
        // Lines whose type is null are skipped before unboxing. Any type other than 1 is ignored.
        if (StringUtils.equals(next.getToNodeCode(), endCode) && next.getLineType() != null && next.getLineType().intValue() == 1) {
          result.add(next);
        }
      }
    }
    return result;
  }
}
