/*
 * Chain handler that runs a native Flowable execution listener, named by class in a
 * ProcessListenerEntity. If the context has no exception, it checks the execute mode, creates the
 * class with its no-argument constructor, writes the configured variables into the execution and
 * calls notify. The chain continues afterwards whether or not this step ran.
 */
package com.torvevio.platform.titan.starter.service.invoke.handle.request;

import com.torvevio.platform.core.service.invoke.HandleChain;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.titan.starter.common.enums.ProcessListenerExecuteMode;
import com.torvevio.platform.titan.starter.entity.ProcessListenerEntity;
import com.torvevio.platform.titan.starter.entity.ProcessVariableEntity;

import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行原生的执行监听器（实现org.flowable.engine.delegate.ExecutionListener的类）
 *
 */
public class ExecutionListenerNotifyHandle extends AbstractListenerHandle implements InvokeRequestHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionListenerNotifyHandle.class);

    private DelegateExecution execution;

    private ProcessListenerEntity listener;

    private Set<ProcessVariableEntity> variables;

    public ExecutionListenerNotifyHandle(DelegateExecution execution, ProcessListenerEntity listener, Set<ProcessVariableEntity> variables) {
        this.execution = execution;
        this.listener = listener;
        this.variables = variables;
    }

    @Override
    public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
        // After an earlier failure in the chain, the listener is skipped but the context is still
        // passed on.
        if (!context.isException()) {
            LOGGER.info("开始执行监听器：{}", listener.getName());
            // Only listeners whose execute mode equals the ORIGIN mode are accepted. This check is
            // outside the try, so its failure is not logged here.
            Validate.isTrue(listener.getExecuteMode().equals(ProcessListenerExecuteMode.ORIGIN.getMode()), "ExecutionListenerNotifyHandle只能处理原生监听器");
            // Any failure in here, from loading the class to the listener's own notify, is logged
            // and rethrown as an IllegalArgumentException with the same message.
            try {
                Class<?> listenerClass = Class.forName(listener.getListenerClass());
                Object obj = listenerClass.newInstance();
                super.setVariables(execution, variables);
                Validate.isTrue(obj instanceof ExecutionListener, "执行监听器必须实现org.flowable.engine.delegate.ExecutionListener");
                ExecutionListener executionListener = (ExecutionListener) obj;
                executionListener.notify(execution);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            LOGGER.info("执行结束监听器：{}", listener.getName());
        }
        chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
    }
}
