/*
 * Runs one stored dynamic task and records how it went. run() sets the tenant app code and copies
 * the entity into a VO, attaching its saved params. It then dispatches on invokeType: 1 runs a
 * Groovy script, 2 calls a no-argument bean method, and 3 calls a bean method with typed params.
 * An InvokeProxyException or RuntimeException marks the run failed. Either way the finally block
 * stops single-run tasks, writes a log entry and clears the tenant context. The bean is
 * prototype-scoped, so each instance carries the one task given to its constructor.
 */
package com.torvevio.platform.task.local.service.scheduler;

import com.torvevio.platform.common.service.NebulaToolkitService;
import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.platform.script.event.ScriptVo;
import com.torvevio.platform.script.exception.InvokeProxyException;
import com.torvevio.platform.script.service.ScriptVoService;
import com.torvevio.platform.task.local.configuration.DynamicTaskProperties;
import com.torvevio.platform.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.platform.task.service.DynamicTaskParamVoService;
import com.torvevio.platform.task.service.DynamicTaskSchedulerLogVoService;
import com.torvevio.platform.task.service.DynamicTaskSchedulerVoService;
import com.torvevio.platform.task.vo.DynamicTaskParamVo;
import com.torvevio.platform.task.vo.DynamicTaskSchedulerLogVo;
import com.torvevio.platform.task.vo.DynamicTaskSchedulerVo;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 动态任务的实际执行者
 *
 */
@Component("_DynamicTask")
@Scope("prototype")
@Lazy
public class DynamicTask implements Runnable{
	
	/**
	 * 当前任务内容的寄存
	 */
	private DynamicTaskSchedulerEntity currentTask;
	@Autowired
	private DynamicTaskParamVoService dynamicTaskParamVoService;
	@Autowired
	private DynamicTaskSchedulerVoService dynamicTaskSchedulerVoService;
	@Autowired
	private DynamicTaskSchedulerLogVoService dynamicTaskSchedulerLogVoService;
	@Autowired
	private NebulaToolkitService nebulaToolkitService;
	@Autowired
	private ScriptVoService scriptService;
	@Autowired
	private ApplicationContext applicationContext;
	/**
	 * Supplies the application name stamped on every log entry this task writes.
	 */
	@Autowired
	private DynamicTaskProperties dynamicTaskProperties;
	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTask.class);
	/**
	 * 构造函数
	 * @param currentTask 当前任务信息
	 */
	public DynamicTask(DynamicTaskSchedulerEntity currentTask) {
		this.currentTask = currentTask;
	}

	@Override
	public void run() {
		// These defaults go into the log unchanged if a step fails before they are set; a failure
		// at setApp, for example, leaves startTime null.
		boolean success = false;
		Date endTime = null;
		Date startTime = null;
		String errorContents = null;
		String appCode = currentTask.getAppCode();
		String taskId = currentTask.getId();
		String taskCode = currentTask.getTaskCode();
		String applicationName = dynamicTaskProperties.getApplicationName();
		try{
			Integer invokeType = currentTask.getInvokeType();
			// The tenant is set before any lookup so the param query, script and bean calls run
			// under the task's app code; the finally block clears it again.
			TenantContextHolder.setApp(appCode);
			startTime = new Date();
			DynamicTaskSchedulerVo taskVo = nebulaToolkitService.copyObjectByWhiteList(currentTask, DynamicTaskSchedulerVo.class, LinkedHashSet.class, ArrayList.class, new String[] {});
			List<DynamicTaskParamVo> dynamicTaskParams = dynamicTaskParamVoService.findByDynamicTask(taskId);
			// Params are attached only when the query finds some, and invokeDynamicMethod treats
			// an empty list as a call to the no-argument method.
			if(!CollectionUtils.isEmpty(dynamicTaskParams)){
				taskVo.setParams(dynamicTaskParams);
			}
			// 根据不同的invoke
            if (invokeType == 1) {
            	//执行groovy脚本调用
            	invokeGroovyScript(taskVo);
            } else if (invokeType == 2) {
            	//执行非动态调用方法调用
            	invokeAnnMethod(taskVo);
            } else if (invokeType == 3) {
            	//执行动态调用方法调用
            	invokeDynamicMethod(taskVo);
            } else {
                // An unknown or unmatched invokeType raises a RuntimeException, so the catch below
                // logs it as a failed run.
                throw new NoSuchBeanDefinitionException(DynamicTaskSchedulerEntity.class);
            }
            
            endTime = new Date();
            success = true;
		}catch(InvokeProxyException | RuntimeException e){
			errorContents = e.getMessage();
			endTime = new Date();
			success = false;
			LOGGER.error(errorContents, e);
		} finally {
			try {
				// Stopping is wrapped on its own so that a failure here is only logged and the log
				// entry below is still written.
				updateInvokeType(currentTask);
			} catch (RuntimeException e) {
				LOGGER.error(e.getMessage(), e);
			}
			DynamicTaskSchedulerLogVo dynamicTaskSchedulerLog = new DynamicTaskSchedulerLogVo();
			dynamicTaskSchedulerLog.setEndTime(endTime);
			dynamicTaskSchedulerLog.setErrorContents(errorContents);
			dynamicTaskSchedulerLog.setStartTime(startTime);
			dynamicTaskSchedulerLog.setSuccess(success);
			dynamicTaskSchedulerLog.setAppCode(appCode);
			dynamicTaskSchedulerLog.setApplicationName(applicationName);
			dynamicTaskSchedulerLog.setDynamicTaskId(taskId);
			dynamicTaskSchedulerLog.setTaskCode(taskCode);
			dynamicTaskSchedulerLogVoService.create(dynamicTaskSchedulerLog);
			TenantContextHolder.clean();
		}
	}
	
	/**
     * 如果是单次动态任务，那么在执行之后停止该任务
     *
     * @param currentTask  当前执行的任务实体
     */
    private void updateInvokeType(DynamicTaskSchedulerEntity currentTask) {
    	Integer taskType = currentTask.getTaskType();
    	// The null check comes first because unboxing a null taskType would throw; only type 1
    	// counts as a single run.
    	if (taskType != null && taskType == 1) {
    		dynamicTaskSchedulerVoService.stop(new String[] {currentTask.getTaskCode()});
    	}
    }

	/**
	 * 执行groovy脚本方式的调度计划
	 * @param currentTask 实际执行任务实体
	 * @throws InvokeProxyException 脚本调度异常
	 */
	private void invokeGroovyScript(DynamicTaskSchedulerVo currentTask) throws InvokeProxyException {
		String scriptName = currentTask.getScriptName();
        ScriptVo scriptVo = scriptService.findByName(scriptName);
        // Validate.notNull throws a RuntimeException, which run() records as a failed run with
        // this message.
        Validate.notNull(scriptVo,"在进行动态任务执行时，未发现指定的groovy脚本信息，请检查%s!", currentTask.getId());
        String scriptId = scriptVo.getId();
        Map<String, Object> params = Maps.newHashMap();
        // The script sees the Spring context under "ctx" and the task VO, including its params,
        // under "task".
        params.put("ctx", this.applicationContext);
        params.put("task", currentTask);
        scriptService.invoke(new String[] {scriptId}, params);
	}

	/**
	 * 执行基于Spring bean的方式执行自定义任务
	 * @param currentTask 实际执行任务实体
	 */
	private void invokeAnnMethod(DynamicTaskSchedulerVo currentTask) throws InvokeProxyException {
		String taskCode = currentTask.getTaskCode();
		String invokeBeanName = currentTask.getInvokeBeanName();
		Validate.notBlank(invokeBeanName, "执行动态调用任务时，发现基于DynamicTaskService注解的动态执行任务%s，其invokeBeanName信息非法", taskCode);
		String invokeMethod = currentTask.getInvokeMethod();
		Validate.notBlank(invokeMethod, "执行动态调用任务时，发现基于DynamicTaskService注解的动态执行任务%s，其invokeMethod信息非法", taskCode);
		Object currentBean = null;
		try{
			currentBean = applicationContext.getBean(invokeBeanName);
		}catch(NoSuchBeanDefinitionException e){
			throw new IllegalArgumentException(String.format("执行动态调用任务时，未发现名为%s的spring bean，请检查", invokeBeanName));
		}
	    // The method is looked up on the bean's registered type; getMethod finds only public
	    // methods, including inherited ones.
	    Class<?> beanClass = applicationContext.getType(invokeBeanName);
	    Method beanClassMethod = null;
	    try{
	    	// Only a public no-argument method can match; any params on the task are ignored in
	    	// this mode.
	    	beanClassMethod = beanClass.getMethod(invokeMethod);
	    	beanClassMethod.invoke(currentBean);
	    }catch (NoSuchMethodException e) {
	    	throw new IllegalArgumentException(String.format("执行动态调用任务时，未发现名为%s的spring bean中指定的方法%s，请检查", invokeBeanName, invokeMethod));
		} catch (InvocationTargetException | IllegalAccessException e) {
			// InvocationTargetException wraps the exception thrown by the task method itself, and
			// it is kept as the cause so the log shows the real error.
			throw new IllegalArgumentException("执行动态调用任务时,方法执行错误，请检查", e);
		}
	}
	/**
	 * 执行基于Spring bean的方式执行全动态任务（可带参数）
	 * @param currentTask 实际执行任务实体
	 */
	private void invokeDynamicMethod(DynamicTaskSchedulerVo currentTask) {
		String taskCode = currentTask.getTaskCode();
		String invokeBeanName = currentTask.getInvokeBeanName();
		Validate.notBlank(invokeBeanName, "执行动态调用任务时，发现全动态任务%s，其invokeBeanName信息非法", taskCode);
		String invokeMethod = currentTask.getInvokeMethod();
		Validate.notBlank(invokeMethod, "执行动态调用任务时，发现全动态任务%s，其invokeMethod信息非法", taskCode);
		Object currentBean = null;
		try{
			currentBean = applicationContext.getBean(invokeBeanName);
		}catch(NoSuchBeanDefinitionException e){
			throw new IllegalArgumentException(String.format("执行动态调用任务时，未发现名为%s的spring bean，请检查", invokeBeanName));
		}
	    Class<?> beanClass = applicationContext.getType(invokeBeanName);
	    Method beanClassMethod = null;
	    try{
	    	List<DynamicTaskParamVo> params = currentTask.getParams();
	    	if(!CollectionUtils.isEmpty(params)) {
	    		// Values and types follow the order of the param list. For example, params (name
	    		// "a", String) and (5, Integer) look up invokeMethod(String, Integer) and call it
	    		// with ("a", 5).
	    		Object[] values = params.stream().map(DynamicTaskParamVo::getParamValue).toArray(Object[]::new);
	    		Class<?>[] classes = params.stream().map(DynamicTaskParamVo::getParamType).toArray(Class<?>[]::new);
	    		// getMethod needs exact parameter types, so a param typed Integer will not match a
	    		// method declared with int.
	    		beanClassMethod = beanClass.getMethod(invokeMethod, classes);
	    		beanClassMethod.invoke(currentBean, values);
	    	} else {
	    		beanClassMethod = beanClass.getMethod(invokeMethod);
	    		beanClassMethod.invoke(currentBean);
	    	}
	    }catch (NoSuchMethodException e) {
	    	throw new IllegalArgumentException(String.format("执行全动态调用任务时，未发现名为%s的spring bean中指定的方法%s，请检查", invokeBeanName, invokeMethod));
		} catch (InvocationTargetException | IllegalAccessException e) {
			throw new IllegalArgumentException("执行全动态调用任务时，方法执行错误，请检查", e);
		}
	}

}
