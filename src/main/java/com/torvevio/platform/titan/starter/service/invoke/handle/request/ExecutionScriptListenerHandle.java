/*
 * Chain handler that runs a stored script as an execution listener. If the context has no
 * exception, it writes the listener's variables into the execution and builds a parameter map
 * holding the execution and all its variables. It then runs the script by id through
 * ScriptService. The chain continues in every case.
 */
package com.torvevio.platform.titan.starter.service.invoke.handle.request;

import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.titan.starter.entity.ProcessVariableEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.flowable.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 以脚本方式执行的执行监听器：先写入监听器变量，再执行配置的脚本，脚本中可通过execution访问当前执行实例
 *
 */
public class ExecutionScriptListenerHandle extends AbstractListenerHandle implements InvokeRequestHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionScriptListenerHandle.class);

    private ScriptEntity script;

    private DelegateExecution execution;

    private ScriptService scriptService;

    private Set<ProcessVariableEntity> variables;

    public ExecutionScriptListenerHandle(ScriptEntity script, DelegateExecution execution, ScriptService scriptService, Set<ProcessVariableEntity> variables) {
        this.script = script;
        this.execution = execution;
        this.scriptService = scriptService;
        this.variables = variables;
    }

    @Override
    public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
        if (!context.isException()) {
            // A missing script fails before any variable is written.
            Validate.notNull(script, "脚本监听器未配置脚本");
            LOGGER.info("开始执行脚本监听器：{}", script.getName());
            // Variables are written first so the script sees them among the execution variables
            // copied below.
            super.setVariables(execution, variables);
            Map<String, Object> params = new HashMap<>(16);
            params.put("execution", execution);
            // putAll runs after the execution entry is added, so a process variable named
            // execution replaces that entry in params.
            params.putAll(execution.getVariables());
            this.scriptService.invoke(new String[] {script.getId()}, params);
            LOGGER.info("执行结束脚本监听器：{}", script.getName());
        }
        chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
    }
}
