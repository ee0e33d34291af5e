/*
 * Maps a rule node entity into a mutex node that carries the lock expression from the entity's
 * lock extension.
 */
package com.torvevio.platform.mars.policy.process.cache.mutex;

import com.torvevio.platform.mars.entity.RuleLockNodeEntity;
import com.torvevio.platform.mars.entity.RuleNodeEntity;
import com.torvevio.platform.mars.policy.process.cache.Mappable;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNode;

import io.swagger.annotations.ApiModelProperty;

import org.apache.commons.lang3.Validate;

/**
 * 运行时的互斥锁节点
 *
 */
public class RuntimeMutexNode extends RuntimeNode implements Mappable<RuleNodeEntity, RuntimeMutexNode> {
    /**
     * Lock expression, copied from the entity's lock extension during mapping.
     */
    @ApiModelProperty(name = "expression", value = "锁表达式")
    private String expression;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public RuntimeMutexNode mappingTransform(RuleNodeEntity source) {
        // Base fields are mapped before the lock extension is checked, so a missing extension
        // fails only after this copy.
        RuntimeMutexNode runtimeMutexNode = RuntimeNode.doMappingTransform(RuntimeMutexNode.class, source);
        RuleLockNodeEntity ruleLockNode = source.getRuleLockExt();
        // A null lock extension throws NullPointerException, so any node returned here has had its
        // expression set from the extension, which may itself be null.
        Validate.notNull(ruleLockNode, "TODO 异常信息");
        runtimeMutexNode.setExpression(ruleLockNode.getExpression());
        return runtimeMutexNode;
    }
}
