/*
 * Runs one stored dynamic task each time a scheduler calls run(). The task is wrapped in an
 * InvokeProxy whose request filter executes it and whose response filter, the
 * DynamicTaskInvokeLogHandle bean, records the run. invokeTask chooses the path by invokeType: 1
 * runs a groovy script looked up by name, 2 calls a public method on a named Spring bean by
 * reflection, and any other value, null included, throws. The task entity is fixed at
 * construction, and this class never changes it across runs.
 */
package com.torvevio.platform.core.service.scheduler;

import com.torvevio.platform.core.entity.DynamicTaskSchedulerEntity;
import com.torvevio.platform.core.entity.ScriptEntity;
import com.torvevio.platform.core.service.ScriptService;
import com.torvevio.platform.core.service.invoke.InvokeParams;
import com.torvevio.platform.core.service.invoke.InvokeProxy;
import com.torvevio.platform.core.service.invoke.InvokeProxyBuilder;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.core.service.invoke.InvokeRequestHandle;
import com.torvevio.platform.core.service.scheduler.handle.DynamicTaskInvokeLogHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;

/**
 * 动态任务的实际执行者：groovy脚本任务（invokeType = 1）执行指定名称的脚本，
 * 注解任务（invokeType = 2）执行指定spring bean的方法（无入参，或者唯一入参为InvokeProxyContext）。
 * 每次执行由DynamicTaskInvokeLogHandle写入执行日志。
 */
public class DynamicTask implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTask.class);

  /**
   * 当前任务内容的寄存
   */
  private final DynamicTaskSchedulerEntity currentTask;

  private final ApplicationContext applicationContext;

  public DynamicTask(DynamicTaskSchedulerEntity currentTask, ApplicationContext applicationContext) {
    this.currentTask = currentTask;
    this.applicationContext = applicationContext;
  }

  @Override
  public void run() {
    // The filter runs the task first and only then continues the chain; if invokeTask throws,
    // chain.doHandle is not reached.
    InvokeRequestHandle taskHandle = (context, chain) -> {
      this.invokeTask(context);
      chain.doHandle(context, com.torvevio.platform.core.service.invoke.HandleChain.ChainLogic.CONTINUE);
    };
    InvokeProxy invokeProxy = new InvokeProxyBuilder()
        .addInvokeRequestFilter(taskHandle)
        .addInvokeResponseFilter(this.applicationContext.getBean(DynamicTaskInvokeLogHandle.class))
        .build();
    // The task entity becomes the invoke variables, and "_timerRecord" holds the start time of
    // this run.
    InvokeParams invokeParams = new InvokeParams();
    invokeParams.setVariables(this.currentTask);
    invokeParams.putInvokeParam("_timerRecord", new Date());
    // Both checked and runtime failures are caught and logged, so run() itself does not throw
    // them; an Error still propagates.
    try {
      invokeProxy.invoke(invokeParams);
    } catch (InvokeProxyException | RuntimeException e) {
      LOGGER.error(e.getMessage(), e);
    }
  }

  private void invokeTask(InvokeProxyContext context) throws InvokeProxyException {
    Integer invokeType = this.currentTask.getInvokeType();
    // The null check comes first because comparing a null Integer with 1 would unbox it and throw
    // NullPointerException.
    if (invokeType != null && invokeType == 1) {
      // For a null name, Validate.notBlank throws NullPointerException, and for a blank name
      // IllegalArgumentException; %s is filled with the task code.
      Validate.notBlank(this.currentTask.getScriptName(), "在进行动态任务执行时，未发现指定的groovy脚本信息，请检查%s!", this.currentTask.getTaskCode());
      Map<String, Object> params = new HashMap<>();
      // The script receives exactly two variables: ctx is the application context and task is this
      // task entity.
      params.put("ctx", this.applicationContext);
      params.put("task", this.currentTask);
      ScriptService scriptService = this.applicationContext.getBean(ScriptService.class);
      // The task keeps the script's name; the script service runs scripts by id.
      ScriptEntity script = scriptService.findByName(this.currentTask.getScriptName());
      Validate.notNull(script, "在进行动态任务执行时，未发现名为%s的groovy脚本，请检查!", this.currentTask.getScriptName());
      scriptService.invoke(new String[] {script.getId()}, params);
    } else if (invokeType != null && invokeType == 2) {
      this.invokeAnnMethod(context);
    } else {
      throw new IllegalArgumentException(String.format("动态任务%s的执行方式无法识别：%s", this.currentTask.getTaskCode(), invokeType));
    }
  }

  private void invokeAnnMethod(InvokeProxyContext context) {
    String taskCode = this.currentTask.getTaskCode();
    String invokeBeanName = this.currentTask.getInvokeBeanName();
    Validate.notBlank(invokeBeanName, "执行动态调用任务时，发现基于DynamicTaskService注解的动态执行任务%s，其invokeBeanName信息非法", taskCode);
    String invokeMethod = this.currentTask.getInvokeMethod();
    Validate.notBlank(invokeMethod, "执行动态调用任务时，发现基于DynamicTaskService注解的动态执行任务%s，其invokeMethod信息非法", taskCode);
    Object currentBean;
    try {
      currentBean = this.applicationContext.getBean(invokeBeanName);
    } catch (NoSuchBeanDefinitionException e) {
      throw new IllegalArgumentException(String.format("执行动态调用任务时，未发现名为%s的spring bean，请检查", invokeBeanName));
    }
    Class<?> beanClass = this.applicationContext.getType(invokeBeanName);
    try {
      // A null proxyContextParam counts as false, so the no-argument method is looked up.
      if (Boolean.TRUE.equals(this.currentTask.getProxyContextParam())) {
        // getMethod finds only public methods, inherited ones included, whose single parameter
        // type is exactly InvokeProxyContext.
        Method method = beanClass.getMethod(invokeMethod, InvokeProxyContext.class);
        method.invoke(currentBean, context);
      } else {
        Method method = beanClass.getMethod(invokeMethod);
        method.invoke(currentBean);
      }
    } catch (NoSuchMethodException e) {
      throw new IllegalArgumentException(String.format("执行动态调用任务时，未发现名为%s的spring bean中指定的方法%s，请检查", invokeBeanName, invokeMethod));
    } catch (InvocationTargetException | IllegalAccessException e) {
      throw new IllegalArgumentException("执行动态调用任务时,方法执行错误，请检查", e);
    }
  }
}
