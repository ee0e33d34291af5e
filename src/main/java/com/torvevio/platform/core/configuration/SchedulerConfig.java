/*
 * Registers scheduled jobs declared by @DynamicTaskService on Spring bean methods once the
 * application has started. At startup, run calls start, which walks every bean definition, strips
 * proxy suffixes from the bean type name, loads that class through Javassist and collects its
 * annotated methods. analysisMethods validates each annotation and turns it into a
 * DynamicTaskSchedulerEntity. The whole batch is handed to DynamicTaskSchedulerService before the
 * notify master is told. A separate 50-thread ThreadPoolTaskScheduler bean, whose non-daemon
 * threads carry the application class loader, is published for running these tasks.
 */
package com.torvevio.platform.core.configuration;

import com.torvevio.platform.core.annotations.DynamicTaskService;
import com.torvevio.platform.core.entity.DynamicTaskSchedulerEntity;
import com.torvevio.platform.core.service.DynamicTaskSchedulerService;
import com.torvevio.platform.core.service.invoke.InvokeProxyContext;
import com.torvevio.platform.core.service.scheduler.DynamicTaskNotifyMaster;
import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 *
 * 此配置类用于扫描带有@DynamicTaskService注解的方法，并将其注册为基于corn表达式或固定执行时间点的动态定时任务。
 *
 */
@Configuration
@EnableAsync
@Component("_schedulerConfig")
public class SchedulerConfig implements CommandLineRunner {

    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private DynamicTaskNotifyMaster dynamicTaskNotifyMaster;

    /**
     * Default Javassist pool shared by start and analysisMethods; the parameter check compares
     * CtClass objects from this same pool, and class names it cannot find are skipped.
     */
    private ClassPool pool = ClassPool.getDefault();

    @Autowired
    private DynamicTaskSchedulerService dynamicTaskSchedulerService;

    /**
     * Stamped on every scanned task; falls back to "default" when the property is unset.
     */
    @Value("${spring.application.name:default}")
    private String applicationName;

    @Bean("platform_dynamicTaskScheduler")
    public ThreadPoolTaskScheduler getThreadPoolTaskScheduler() {
        // With daemon off, this scheduler's threads keep the JVM alive while they run.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setBeanName("platform_dynamicTaskScheduler");
        // 调度线程不作为守护线程
        scheduler.setDaemon(false);
        // 设置线程池大小
        scheduler.setPoolSize(50);
        // The custom factory below creates the threads itself, naming them dynamicTask_0,
        // dynamicTask_1 and so on.
        scheduler.setThreadFactory(this.getThreadFactory());
        scheduler.setThreadNamePrefix("platform_");
        return scheduler;
    }

    private ThreadFactory getThreadFactory() {
        ThreadFactory dynamicTaskSchedulerFactory = new ThreadFactory() {
            // Shared by all threads this factory creates, so names are unique within one factory;
            // getAndIncrement makes the first name end in 0.
            private AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread currentThread = new Thread(r);
                ClassLoader classLoader = SchedulerConfig.this.applicationContext.getClassLoader();
                currentThread.setDaemon(false);
                currentThread.setName("dynamicTask_" + count.getAndIncrement());
                // Giving each worker the application context's class loader lets task code resolve
                // application classes by name on these threads.
                currentThread.setContextClassLoader(classLoader);
                return currentThread;
            }
        };
        return dynamicTaskSchedulerFactory;
    }

    @Override
    public void run(String... args) throws Exception {
        // Runs after the Spring context is refreshed, so every bean definition is available to
        // scan.
        this.start();
    }

    /**
     * 扫描所有Spring Bean中带有DynamicTaskService注解的方法，更新已存在的定时任务，并通知master
     *
     * @throws Exception
     */
    private void start() throws Exception {
        /**
         * 此处针对的是定时任务
         */
        String[] definitionNames = applicationContext.getBeanDefinitionNames();
        // Collects tasks from all beans; the list is passed whole to the service, even when empty.
        List<DynamicTaskSchedulerEntity> currentScanTasks = Lists.newArrayList();
        for (String definitionName : definitionNames) {
            List<CtMethod> nebulaServiceMethods = Lists.newArrayList();
            Class<?> beanClass = applicationContext.getType(definitionName);
            // Beans whose type cannot be determined are skipped.
            if (beanClass == null) {
                continue;
            }
            String beanClassName = beanClass.getName();
            // Everything from the first $$ is dropped, so Foo$$EnhancerBySpringCGLIB becomes Foo.
            // Nested class names such as Outer$Inner are kept.
            if (beanClassName.contains("$$")) {
                //代理类的类名中带有$，只要加载原始类即可
                beanClassName = beanClassName.substring(0, beanClassName.indexOf("$$"));
            }
            if (StringUtils.isBlank(beanClassName)) {
                continue;
            }
            CtClass beanCtClass = null;
            // Javassist reads the class from the pool's class path rather than using the loaded
            // Class; a NotFoundException skips the bean instead of failing startup.
            try {
                /**
                 * pool是一个类池，我们想要获取一个类，需要借助pool类，通过他提供的get方法来获取
                 * 我们需要给get一个全类名完整信息
                 */
                beanCtClass = pool.get(beanClassName);
            } catch (NotFoundException e) {
                continue;
            }
            // Only methods declared on the class itself are scanned, so annotated methods
            // inherited from a superclass are not picked up; hasAnnotation reads the annotation
            // from the class file.
            Arrays.stream(beanCtClass.getDeclaredMethods()).filter(item -> item.hasAnnotation(DynamicTaskService.class)).forEach(nebulaServiceMethods::add);
            if (nebulaServiceMethods.isEmpty()) {
                continue;
            }
            currentScanTasks.addAll(this.analysisMethods(nebulaServiceMethods, definitionName));
        }
        // The service receives the full scan first, and the master is notified only afterwards.
        // Any exception from scanning or validation skips both and propagates out of run.
        this.dynamicTaskSchedulerService.updateExsitReflexTasks(currentScanTasks);
        this.dynamicTaskNotifyMaster.notifyMaster();
    }

    /**
     * 解析DynamicTaskService注解方法
     *
     * @param nebulaServiceMethods
     * @param definitionName
     * @return
     * @throws ClassNotFoundException
     * @throws NotFoundException
     */
    private List<DynamicTaskSchedulerEntity> analysisMethods(List<CtMethod> nebulaServiceMethods, String definitionName) throws ClassNotFoundException, NotFoundException {
        List<DynamicTaskSchedulerEntity> currentScanTasks = Lists.newArrayList();
        // A new formatter per call keeps the non-thread-safe SimpleDateFormat unshared;
        // executePoint and validityPoint must both match yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (CtMethod ctMethod : nebulaServiceMethods) {
            DynamicTaskService dynamicTaskService = (DynamicTaskService) ctMethod.getAnnotation(DynamicTaskService.class);
            if (dynamicTaskService == null) {
                continue;
            }
            String cornExpression = dynamicTaskService.cornExpression();
            String executePoint = dynamicTaskService.executePoint();
            String taskDesc = dynamicTaskService.taskDesc();
            String validityPoint = dynamicTaskService.validityPoint();
            boolean onlyOnce = dynamicTaskService.onlyOnce();
            String methodName = ctMethod.getName();
            // getLongName includes the declaring class, method name and parameter types, so
            // overloads get distinct task codes.
            String methodLongName = ctMethod.getLongName();
            CtClass[] parameterTypes = ctMethod.getParameterTypes();
            DynamicTaskSchedulerEntity currentTask = new DynamicTaskSchedulerEntity();
            //
            // 如果有入参的情况下，必须要让这个方法满足两个条件：
            // 1)、这个方法的入参有且仅有一个，并且必须是InvokeProxyContext
            // 2)、这个方法所在的类，已经托管给Spring
            // 此条件的意思是说，使用DynamicTaskService注解的方法，要么是无入参的方法，要么就是拥有
            // 一个InvokeProxyContext入参的方法。
            //
            Validate.isTrue(parameterTypes == null || parameterTypes.length == 0 || (parameterTypes.length == 1 && parameterTypes[0] == pool.getCtClass(InvokeProxyContext.class.getName())), "使用DynamicTaskService注解的方法，必须托管给Spring，并且目前只允许没有入参或者入参为com.torvevio.platform.core.service.invoke.InvokeProxyContext的方法，请检查%s", methodLongName);
            // The preceding check passed only for zero parameters or exactly one whose CtClass is
            // the pool's InvokeProxyContext instance; failures throw IllegalArgumentException
            // naming the method. A blank taskDesc is rejected the same way.
            Validate.notBlank(taskDesc, "基于DynamicTaskService注解的定时器任务并没有说明其业务意义（expressionDesc），请检查%s!", methodLongName);
            // One-time tasks get taskType 1; executePoint wins over cornExpression when both are
            // set.
            if (onlyOnce) {
                //如果是一次性的定时任务处理，那么有两个选择，要么用executePoint直接定死执行日期，要么也可以使用corn表达式
                if (!StringUtils.isBlank(executePoint)) {
                    Date executePointTime = null;
                    try {
                        executePointTime = dateFormat.parse(executePoint);
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(String.format("一次性定时任务%s设定的日期格式存在问题，请检查", methodLongName));
                    }
                    currentTask.setExecutePoint(executePointTime);
                    // Default expiry is one hour after the fixed execution time, e.g. an
                    // executePoint at 08:30:00 expires at 09:30:00; a non-blank validityPoint
                    // below replaces it.
                    Date validityTime = DateUtils.addMinutes(executePointTime, 60);
                    currentTask.setValidityTime(validityTime);
                } else if (!StringUtils.isBlank(cornExpression)) {
                    try {
                        // The trigger is built only to validate the expression; Spring throws
                        // IllegalArgumentException, caught here as RuntimeException, for a
                        // malformed cron.
                        CronTrigger trigger = new CronTrigger(cornExpression);
                    } catch (RuntimeException e) {
                        throw new IllegalArgumentException(String.format("一次性任务%s设定的corn表达是存在格式问题，请检查", methodLongName));
                    }
                    currentTask.setExecuteExpression(cornExpression);
                    currentTask.setExpressionDesc(cornExpression);
                } else {
                    throw new IllegalArgumentException(String.format("当任务是一次性执行任务时，要么设定corn表达式（cornExpression），要么设定确定的执行时间点（executePoint），请检查任务%s", methodLongName));
                }
                currentTask.setTaskType(1);
            } else {
                //周期性任务，则使用corn表达式进行执行
                if (!StringUtils.isBlank(cornExpression)) {
                    try {
                        CronTrigger trigger = new CronTrigger(cornExpression);
                    } catch (RuntimeException e) {
                        throw new IllegalArgumentException(String.format("周期性执行任务%s设定的corn表达是存在格式问题，请检查", methodLongName));
                    }
                    currentTask.setExecuteExpression(cornExpression);
                    currentTask.setExpressionDesc(cornExpression);
                } else {
                    throw new IllegalArgumentException(String.format("当任务是周期性执行任务时，要设定corn表达式（cornExpression），请检查任务%s", methodLongName));
                }
                currentTask.setTaskType(2);
            }
            // Runs after the type branches, so an explicit validityPoint overrides the one-hour
            // default of a fixed-point task and is the only expiry a cron task can get.
            if (!StringUtils.isBlank(validityPoint)) {
                Date validityPointTime = null;
                try {
                    validityPointTime = dateFormat.parse(validityPoint);
                } catch (ParseException e) {
                    throw new IllegalArgumentException(String.format("定时任务%s设定的失效时间日期格式存在问题，请检查", methodLongName));
                }
                currentTask.setValidityTime(validityPointTime);
            }
            currentTask.setTaskDesc(taskDesc);
            // invokeType 2 and an empty script name are fixed for every annotated task; the task
            // records the bean definition name and simple method name rather than a Class object.
            currentTask.setInvokeType(2);
            currentTask.setTaskCode(methodLongName);
            currentTask.setScriptName("");
            currentTask.setInvokeBeanName(definitionName);
            currentTask.setInvokeMethod(methodName);
            // True exactly when the method takes one parameter, which the earlier check has
            // confirmed is InvokeProxyContext.
            currentTask.setProxyContextParam(parameterTypes != null && parameterTypes.length == 1);
            currentTask.setApplicationName(applicationName);
            currentScanTasks.add(currentTask);
        }
        return currentScanTasks;
    }
}
