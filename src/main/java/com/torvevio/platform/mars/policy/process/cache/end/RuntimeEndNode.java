/*
 * Runtime end node that maps a rule node entity by handing its own class to the shared generic
 * mapping helper, adding no fields of its own.
 */
package com.torvevio.platform.mars.policy.process.cache.end;

import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;

/**
 * 运行时的结束节点
 *
 */
public class RuntimeEndNode extends RuntimeEndAble implements Mappable<RuleNodeEntity, RuntimeEndNode> {
    @Override
    public RuntimeEndNode mappingTransform(RuleNodeEntity source) {
        return RuntimeEndAble.doMappingTransform(RuntimeEndNode.class, source);
    }
}
