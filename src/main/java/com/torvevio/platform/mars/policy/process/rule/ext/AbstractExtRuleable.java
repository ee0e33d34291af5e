/*
 * Base for custom nodes that fixes their type to CUSTOM and their mapping to null, leaving each
 * subclass to supply mappingExtType and any remaining Ruleable methods.
 */
package com.torvevio.platform.mars.policy.process.rule.ext;

import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeType;
import com.torvevio.platform.mars.policy.process.cache.ext.RuntimeExtNode;
import com.torvevio.platform.mars.policy.process.rule.Ruleable;

public abstract class AbstractExtRuleable implements Ruleable<RuntimeExtNode> {

    @Override
    public final int getType() {
        return RuntimeNodeType.CUSTOM.getValue();
    }

    public abstract int mappingExtType();

    @Override
    public final Class<RuntimeExtNode> mapping() {
        return null;
    }

}
