/*
 * Executes one stored dynamic task and records the run. run writes a start log, sets the tenant
 * from the task's app code and applies the executor identity. It then dispatches on the invoke
 * type to a Groovy script, a no-argument bean method, or a bean method with typed parameters.
 * Afterwards it always stops a scheduled one-shot task, clears the security context, writes the
 * end log with timing and any stack trace, and clears the tenant. Failures from the invoked code
 * are caught and logged, not rethrown.
 */
package com.torvevio.nebula.task.local.service.scheduler;

import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.platform.security.sdk.vo.SimpleTenantInfo;
import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.script.service.ScriptVoService;
import com.torvevio.platform.script.event.ScriptVo;
import com.torvevio.nebula.task.local.configuration.DynamicTaskProperties;
import com.torvevio.nebula.task.local.entity.DynamicTaskSchedulerEntity;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerLogVoService;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerVoService;
import com.torvevio.nebula.task.service.security.IndependencySecurity;
import com.torvevio.nebula.task.vo.DynamicTaskParamVo;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerLogVo;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 动态任务
 */
@Lazy
@Scope("prototype")
@Component("_DynamicTask")
public class DynamicTask implements Runnable {


    /**
     * 当前任务实例
     */
    private DynamicTaskSchedulerVo currentTask;
    @Autowired
    private DynamicTaskSchedulerVoService dynamicTaskSchedulerVoService;

    @Autowired
    private DynamicTaskSchedulerLogVoService dynamicTaskSchedulerLogVoService;

    @Autowired
    private ScriptVoService scriptService;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private DynamicTaskProperties dynamicTaskProperties;


    @Autowired(required = false)
    private IndependencySecurity independencySecurity;

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicTask.class);

    public DynamicTask(DynamicTaskSchedulerVo currentTask) {
        this.currentTask = currentTask;
    }

    @Override
    public void run() {
        boolean success = false;
        // Only the success path and the catch set this, so if an Error escapes the try the end log
        // gets no end time and success false.
        Date endTime = null;
        Date startTime = new Date();
        String errorContents = null;
        String errorSummary = null;
        String appCode = currentTask.getAppCode();
        String taskCode = currentTask.getTaskCode();
        String applicationName = dynamicTaskProperties.getApplicationName();
        // The start log is written before the try so a failing invocation still has a start
        // record; if creating it fails this is null and the end log is sent with a null id.
        String startLogId = recordStartLog(startTime);
        try {
            Integer invokeType = currentTask.getInvokeType();
            // 设置当前租户信息
            SimpleTenantInfo simpleTenantInfo = new SimpleTenantInfo(appCode);
            // The tenant is set before the identity and the invocation so both run under it; it is
            // cleared last in the finally block.
            TenantContextHolder.setTenantInfo(simpleTenantInfo);
            if (independencySecurity != null) {
                independencySecurity.independency(currentTask, taskCode, appCode, applicationName);
            } else {
                LOGGER.warn("动态任务模块试图找到正确的执行者身份，但是没有发现independencySecurity接口的实现!!");
            }
            // Comparing the Integer with an int unboxes it, so a null invoke type throws
            // NullPointerException, which the catch below records as a failed run.
            if (invokeType == 1) {
                invokeGroovyScript(currentTask);
            } else if (invokeType == 2) {
                invokeAnnMethod(currentTask);
            } else if (invokeType == 3) {
                invokeDynamicMethod(currentTask);
            } else {
                // NoSuchBeanDefinitionException is a RuntimeException, so any other invoke type
                // ends in the catch below as a failed run.
                throw new NoSuchBeanDefinitionException(DynamicTaskSchedulerEntity.class);
            }
            endTime = new Date();
            success = true;
        } catch (InvokeProxyException | RuntimeException e) {
            errorSummary = e.getMessage();
            endTime = new Date();
            success = false;
            // The end log gets the full stack trace here, while the exception message alone
            // becomes the summary.
            errorContents = readErrorContent(e);
            LOGGER.error(errorContents, e);
        } finally {
            // This runs while the tenant and identity are still set. Anything else thrown in this block
            // skips the cleanup steps after it.
            try {
                // Runs after success and failure alike, so a one-shot task is stopped even when
                // its run failed.
                updateInvokeType(currentTask);
            } catch (RuntimeException e) {
                LOGGER.error("更新动态任务主体数据失败", e);
            }
            //方法执行完后应该清空SecurityContext，以免线程池中的线程执行另一个任务的时候，能够拿到之前任务留下的SecurityContext实例
            SecurityContextHolder.clearContext();
            recordEndLog(startLogId, startTime, endTime, errorSummary, errorContents, success);
            TenantContextHolder.clean();
        }
    }

    private String recordStartLog(Date startTime) {
        try {
            DynamicTaskSchedulerLogVo dynamicTaskSchedulerLog = new DynamicTaskSchedulerLogVo();
            dynamicTaskSchedulerLog.setStartTime(startTime);
            dynamicTaskSchedulerLog.setAppCode(currentTask.getAppCode());
            dynamicTaskSchedulerLog.setApplicationName(dynamicTaskProperties.getApplicationName());
            dynamicTaskSchedulerLog.setDynamicTaskId(currentTask.getId());
            dynamicTaskSchedulerLog.setTaskCode(currentTask.getTaskCode());
            dynamicTaskSchedulerLog.setTaskDesc(currentTask.getTaskDesc());
            // A start record gets state 10; recordEndLog later writes 20 or 30 using the id
            // returned here.
            dynamicTaskSchedulerLog.setState("10");

            // Any failure here, including from the service, is caught so a logging problem never
            // keeps the task from running.
            DynamicTaskSchedulerLogVo schedulerLogVo = dynamicTaskSchedulerLogVoService.create(dynamicTaskSchedulerLog);
            return schedulerLogVo.getId();
        } catch (Exception e) {
            LOGGER.error("定时任务开始日志创建失败", e);
        }
        return null;
    }

    private void recordEndLog(String startLogId, Date startTime, Date endTime, String errorSummary, String errorContents, Boolean success) {
        DynamicTaskSchedulerLogVo dynamicTaskSchedulerLog = new DynamicTaskSchedulerLogVo();
        dynamicTaskSchedulerLog.setEndTime(endTime);
        dynamicTaskSchedulerLog.setStartTime(startTime);
        dynamicTaskSchedulerLog.setId(startLogId);
        dynamicTaskSchedulerLog.setAppCode(currentTask.getAppCode());
        dynamicTaskSchedulerLog.setApplicationName(dynamicTaskProperties.getApplicationName());
        dynamicTaskSchedulerLog.setDynamicTaskId(currentTask.getId());
        dynamicTaskSchedulerLog.setTaskCode(currentTask.getTaskCode());
        dynamicTaskSchedulerLog.setTaskDesc(currentTask.getTaskDesc());
        dynamicTaskSchedulerLog.setSuccess(success);
        dynamicTaskSchedulerLog.setState("20");
        if (!success) {
            // A failed run gets state 30 plus the summary and trace; a successful run keeps 20 and
            // leaves both error fields unset.
            dynamicTaskSchedulerLog.setState("30");
            dynamicTaskSchedulerLog.setErrorSummary(errorSummary);
            dynamicTaskSchedulerLog.setErrorContents(errorContents);
        }
        dynamicTaskSchedulerLogVoService.createOrModify(dynamicTaskSchedulerLog);
    }

    private String readErrorContent(Throwable e) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] byteContext = null;
        // printStackTrace includes the cause chain, so a reflection failure wrapped in
        // IllegalArgumentException still shows the original exception; the buffered bytes are then
        // decoded as UTF-8.
        try (PrintWriter printWriter = new PrintWriter(outStream)) {
            e.printStackTrace(printWriter);
            printWriter.flush();
            byteContext = outStream.toByteArray();
        }
        return StringUtils.toEncodedString(byteContext, Charset.forName("utf-8"));
    }

    /**
     * 必要情况下，更新调度任务的主体数据
     *
     * @param currentTask 当前调度任务
     */
    private void updateInvokeType(DynamicTaskSchedulerVo currentTask) {
        Integer taskType = currentTask.getTaskType();
        // Example: a task with taskType 1 fired by its schedule, with executeNow null or false, is
        // stopped by its task code after this run; the same task run through the execute-now path
        // stays active. A null taskType unboxes and throws, which run logs.
        if (taskType == 1 && !Boolean.TRUE.equals(currentTask.getExecuteNow())) {
            // 如果类型为一次性任务且不是走立即执行流程,则停止该动态任务
            dynamicTaskSchedulerVoService.stop(new String[]{currentTask.getTaskCode()});
        }
    }

    private void invokeGroovyScript(DynamicTaskSchedulerVo currentTask) throws InvokeProxyException {
        // The script is looked up by name; Validate.notNull below throws NullPointerException when
        // none exists, which run records as a failed execution.
        String scriptName = currentTask.getScriptName();
        /*
         * 获取脚本对象实体
         */
        ScriptVo scriptVo = scriptService.findByName(scriptName);
        /*
         * 开始进行具体的groovy代码脚本的执行
         */

        Validate.notNull(scriptVo, "在进行动态任务执行时，未发现指定的groovy脚本信息，请检查%s!", currentTask.getId());
        String scriptId = scriptVo.getId();

        Map<String, Object> params = Maps.newHashMap();
        // The script gets the application context as ctx and this task descriptor as task.
        params.put("ctx", applicationContext);
        params.put("task", currentTask);
        scriptService.invoke(new String[]{scriptId}, params);
    }

    private void invokeAnnMethod(DynamicTaskSchedulerVo currentTask) throws InvokeProxyException {
        String taskCode = currentTask.getTaskCode();
        String invokeBeanName = currentTask.getInvokeBeanName();
        // Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
        // blank values; either one ends the run as a failure.
        Validate.notBlank(invokeBeanName, "执行动态调用任务时，发现基于DynamicTaskService注解的动态执行任务%s，其invokeBeanName信息非法", taskCode);
        String invokeMethod = currentTask.getInvokeMethod();
        Validate.notBlank(invokeMethod, "执行动态调用任务时，发现基于DynamicTaskService注解的动态执行任务%s，其invokeMethod信息非法", taskCode);
        Object currentBean = null;
        try {
            currentBean = applicationContext.getBean(invokeBeanName);
        } catch (NoSuchBeanDefinitionException e) {
            // A missing bean is rethrown as IllegalArgumentException without the original
            // exception as its cause.
            throw new IllegalArgumentException(String.format("执行动态调用任务时，未发现名为%s的spring bean，请检查", invokeBeanName));
        }
        Class<?> beanClass = applicationContext.getType(invokeBeanName);
        Method beanClassMethod = null;
        try {
            // getMethod finds only public methods, inherited ones included, and here only one
            // declared with no parameters.
            beanClassMethod = beanClass.getMethod(invokeMethod);
            beanClassMethod.invoke(currentBean);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(String.format("执行动态调用任务时，未发现名为%s的spring bean中指定的方法%s，请检查", invokeBeanName, invokeMethod));
        } catch (InvocationTargetException | IllegalAccessException e) {
            // An exception thrown by the target method arrives wrapped in
            // InvocationTargetException and is kept as the cause, so readErrorContent still shows
            // it.
            throw new IllegalArgumentException("执行动态调用任务时,方法执行错误，请检查", e);
        }
    }

    private void invokeDynamicMethod(DynamicTaskSchedulerVo currentTask) {
        String taskCode = currentTask.getTaskCode();
        String invokeBeanName = currentTask.getInvokeBeanName();
        Validate.notBlank(invokeBeanName, "执行动态调用任务时，发现全动态任务%s，其invokeBeanName信息非法", taskCode);
        String invokeMethod = currentTask.getInvokeMethod();
        Validate.notBlank(invokeMethod, "执行动态调用任务时，发现全动态任务%s，其invokeMethod信息非法", taskCode);
        Object currentBean = null;
        try {
            currentBean = applicationContext.getBean(invokeBeanName);
        } catch (NoSuchBeanDefinitionException e) {
            throw new IllegalArgumentException(String.format("执行动态调用任务时，未发现名为%s的spring bean，请检查", invokeBeanName));
        }
        Class<?> beanClass = applicationContext.getType(invokeBeanName);
        Method beanClassMethod = null;
        List<DynamicTaskParamVo> params;
        try {
            // A null or empty parameter list falls back to the no-argument method, as in
            // invokeAnnMethod.
            if (!CollectionUtils.isEmpty(params = currentTask.getParams())) {
                Object[] values = params.stream().map(DynamicTaskParamVo::getParamValue).toArray();
                // Values and types are taken in list order, and getMethod matches declared types
                // exactly: a parameter of type Long with value 5 finds m(Long) but not m(long),
                // even though invoke would unbox the value once a method is found.
                Class[] classes = params.stream().map(DynamicTaskParamVo::getParamType).toArray(Class[]::new);
                beanClassMethod = beanClass.getMethod(invokeMethod, classes);
                beanClassMethod.invoke(currentBean, values);
            } else {
                beanClassMethod = beanClass.getMethod(invokeMethod);
                beanClassMethod.invoke(currentBean);
            }
        } catch (NoSuchMethodException e) {
            // As in invokeAnnMethod, lookup and invocation failures become
            // IllegalArgumentException, and only invocation errors keep their cause.
            throw new IllegalArgumentException(String.format("执行全动态调用任务时，未发现名为%s的spring bean中指定的方法%s，请检查", invokeBeanName, invokeMethod));
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new IllegalArgumentException("执行全动态调用任务时，方法执行错误，请检查", e);
        }
    }
}
