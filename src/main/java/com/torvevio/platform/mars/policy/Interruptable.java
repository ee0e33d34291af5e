/*
 * Declares a rule over runtime nodes that can also be told to interrupt itself.
 */
package com.torvevio.platform.mars.policy;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;
import com.torvevio.platform.mars.policy.process.rule.Ruleable;

public interface Interruptable extends Ruleable<RuntimeNode> {

    public void interrupt();
}
