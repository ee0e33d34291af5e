/*
 * Base for listener handlers that writes a listener's configured variables into a Flowable
 * variable container, either a task or an execution, before the listener runs.
 */
package com.torvevio.platform.titan.starter.service.invoke.handle.request;

import com.torvevio.platform.titan.starter.entity.ProcessVariableEntity;

import java.util.Set;

import org.flowable.common.engine.api.variable.VariableContainer;
import org.springframework.util.CollectionUtils;

/**
 * 监听器处理器的公共部分：执行监听器前，将监听器上配置的变量写入流程（任务或执行实例）
 *
 */
public abstract class AbstractListenerHandle {

    /**
     * 将配置的变量按名称写入变量容器，没有配置变量时不做任何处理
     *
     * @param variableContainer 任务或执行实例
     * @param variables 监听器上配置的变量
     */
    protected void setVariables(VariableContainer variableContainer, Set<ProcessVariableEntity> variables) {
        if (CollectionUtils.isEmpty(variables)) {
            return;
        }
        // Each variable is set by name. If two entries share a name, the one that comes last in
        // the set's iteration order wins.
        for (ProcessVariableEntity variable : variables) {
            variableContainer.setVariable(variable.getName(), variable.getValue());
        }
    }
}
