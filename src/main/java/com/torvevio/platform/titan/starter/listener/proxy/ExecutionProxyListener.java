/*
 * Spring-managed Flowable execution listener that runs the listeners configured for a process
 * template instead of fixed code. On each notification it looks up the listener records for the
 * execution's process definition, current activity and event name. It then builds one invocation
 * chain in which the principal and transactional handles come first, followed by one handle per
 * matching record. That handle either notifies a listener object (ORIGIN mode) or runs a script
 * through the script service (SCRIPT mode). The whole chain is invoked once, and its result passes
 * through the listener response handle.
 */
package com.torvevio.platform.titan.starter.listener.proxy;

import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxy;
import com.torvevio.platform.core.service.invoke.InvokeProxyBuilder;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.core.service.invoke.InvokeResponseHandle;
import com.torvevio.platform.core.service.invoke.handle.request.PrincipalHandle;
import com.torvevio.platform.core.service.invoke.handle.request.TransactionalHandle;
import com.torvevio.platform.titan.starter.common.enums.ProcessListenerExecuteMode;
import com.torvevio.platform.titan.starter.entity.ProcessListenerEntity;
import com.torvevio.platform.titan.starter.entity.ProcessTemplateListenerEntity;
import com.torvevio.platform.titan.starter.service.ProcessTemplateListenerService;
import com.torvevio.platform.titan.starter.service.invoke.handle.request.ExecutionListenerNotifyHandle;
import com.torvevio.platform.titan.starter.service.invoke.handle.request.ExecutionScriptListenerHandle;
import com.torvevio.platform.titan.starter.service.invoke.handle.response.ListenerResponseHandle;

import java.util.List;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.ExecutionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component("ExecutionProxyListener")
public class ExecutionProxyListener implements ExecutionListener {

  private static final long serialVersionUID = 6330718602637397814L;

  private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionProxyListener.class);

  @Autowired
  private ScriptService scriptService;

  @Autowired
  private ApplicationContext applicationContext;

  @Autowired
  private PrincipalHandle principalHandle;

  @Autowired
  private TransactionalHandle transactionalHandle;

  @Autowired
  private ListenerResponseHandle listenerResponseHandle;

  @Autowired
  private ProcessTemplateListenerService processTemplateListenerService;

  @Override
  public void notify(DelegateExecution execution) {
    LOGGER.info("节点：{}", execution.getCurrentActivityId());
    LOGGER.info("EventName: {}", execution.getEventName());
    // The repository orders these by creation time, so the handles below are added, and presumably
    // run, in the order the listeners were configured.
    List<ProcessTemplateListenerEntity> listeners = this.processTemplateListenerService
        .findDetailsByProcessDefinitionIdAndTargetIdAndEvent(execution.getProcessDefinitionId(),
            execution.getCurrentActivityId(), execution.getEventName());
    // With no matching configuration nothing is built or invoked, and the event passes through
    // silently.
    if (!CollectionUtils.isEmpty(listeners)) {
      InvokeProxyBuilder build = new InvokeProxyBuilder();
      build.addClassLoader(this.applicationContext.getClassLoader());
      // These two handles are added before any per-listener handle, so every listener step comes
      // after the principal and transactional handles in the chain.
      build.addInvokeRequestFilter(new InvokeRequestHandle[] {this.principalHandle, this.transactionalHandle});

      for (ProcessTemplateListenerEntity listener : listeners) {
        ProcessListenerEntity processListener = listener.getProcessListener();
        // Records whose mode is neither ORIGIN nor SCRIPT fall through both branches and add no
        // handle.
        if (processListener.getExecuteMode().equals(ProcessListenerExecuteMode.ORIGIN.getMode())) {
          ExecutionListenerNotifyHandle handle = new ExecutionListenerNotifyHandle(execution,
              processListener, listener.getVariables());
          build.addInvokeRequestFilter(new InvokeRequestHandle[] {handle});
        } else if (processListener.getExecuteMode()
            .equals(ProcessListenerExecuteMode.SCRIPT.getMode())) {
          ExecutionScriptListenerHandle handle = new ExecutionScriptListenerHandle(
              listener.getScript(), execution, this.scriptService, listener.getVariables());
          build.addInvokeRequestFilter(new InvokeRequestHandle[] {handle});
        }
      }
      // The response handle is registered once for the whole chain, not once per listener.
      build.addInvokeResponseFilter(new InvokeResponseHandle[] {this.listenerResponseHandle});
      // A new builder and proxy are created on every notification, because the handles hold this
      // particular execution.
      InvokeProxy invokeProxy = build.build();
      try {
        // The parameters object starts empty; the handles take what they need from the execution
        // and variables they were built with.
        invokeProxy.invoke(new InvokeParams());
      } catch (Exception e) {
        LOGGER.error(e.getMessage(), e);
        // Any failure is logged and rethrown as an unchecked exception with the same message, so
        // it propagates out of notify to the engine.
        throw new IllegalArgumentException(e.getMessage(), e);
      }
    }
  }

}
