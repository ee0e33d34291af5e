/*
 * Request handle in an invoke chain that runs one Flowable task listener of the origin execute
 * mode. It loads the listener class by name and creates an instance. It copies the given variables
 * onto the delegate task through the inherited `setVariables`, then calls `notify`. It does
 * nothing when the context already holds an exception, and it otherwise passes control on to the
 * next handle.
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
import org.flowable.engine.delegate.TaskListener;
import org.flowable.task.service.delegate.DelegateTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskListenerNotifyHandle extends AbstractListenerHandle implements InvokeRequestHandle {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskListenerNotifyHandle.class);
    private DelegateTask delegateTask;
    private ProcessListenerEntity listener;
    private Set<ProcessVariableEntity> variables;
    public TaskListenerNotifyHandle(DelegateTask delegateTask, ProcessListenerEntity listener, Set<ProcessVariableEntity> variables){
        this.delegateTask = delegateTask;
        this.listener = listener;
        this.variables = variables;
    }
    @Override
    public void doHandle(InvokeProxyContext context, HandleChain chain) throws InvokeProxyException {
        if(!context.isException()){
            LOGGER.info("开始执行监听器：{}", listener.getName());
            // This check sits outside the try, so a listener of another mode throws straight out
            // and the chain does not continue.
            Validate.isTrue(listener.getExecuteMode().equals(ProcessListenerExecuteMode.ORIGIN.getMode()),"TaskListenerNotifyHandle只能处理原生监听器");
            try {
                // Needs a loadable class with an accessible no-argument constructor.
                Class<?> listenerClass = Class.forName(listener.getListenerClass());
                Object obj = listenerClass.newInstance();
                // Variables are written to the task before the type check, so they are already set
                // even if the class turns out not to be a `TaskListener`.
                super.setVariables(delegateTask, variables);
                Validate.isTrue(obj instanceof TaskListener,"任务监听器必须实现org.flowable.engine.delegate.TaskListener");
                TaskListener taskListener = (TaskListener) obj;
                taskListener.notify(delegateTask);
            }catch (Exception e) {
                LOGGER.error(e.getMessage(),e);
                throw new IllegalArgumentException(e.getMessage(),e);
            }
            LOGGER.info("执行结束监听器：{}", listener.getName());
        }
        // Reached after a successful notify, or at once when the context already carries an
        // exception.
        chain.doHandle(context, HandleChain.ChainLogic.CONTINUE);
    }
}
