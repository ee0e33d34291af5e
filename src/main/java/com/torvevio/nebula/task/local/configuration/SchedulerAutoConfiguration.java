/*
 * Registers the dynamic task module's Spring setup: scanning for entities, JPA repositories,
 * components and Elasticsearch repositories, plus the thread pools and per-call operation objects
 * the module uses. Two fixed ThreadPoolExecutors (3 master keeper threads, and 2 operation threads
 * wrapped to carry the submitter's security context) and two 50-thread ThreadPoolTaskSchedulers
 * get their threads from factories. Each factory numbers its threads, makes them non-daemon and
 * gives them the application context's class loader. The prototype methods build a new create,
 * update or find operation on every lookup. Overloads share one bean name, so the container picks
 * the overload whose parameters fit the arguments passed to getBean.
 */
package com.torvevio.nebula.task.local.configuration;

import com.torvevio.nebula.task.dto.DynamicTaskSchedulerDto;
import com.torvevio.nebula.task.local.service.internal.task.DynamicTaskOperation;
import com.torvevio.nebula.task.local.service.internal.task.DynamicTaskOperationCreateTask;
import com.torvevio.nebula.task.local.service.internal.task.DynamicTaskOperationFindTask;
import com.torvevio.nebula.task.local.service.internal.task.DynamicTaskOperationUpdateTask;
import com.torvevio.nebula.task.vo.DynamicTaskSchedulerVo;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Pageable;
import org.springframework.data.elasticsearch.repository.config.EnableElasticsearchRepositories;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.security.concurrent.DelegatingSecurityContextExecutorService;
import org.springframework.stereotype.Component;

/**
 * 定时任务管理模块，spring托管bean
 *
 */
@Configuration
//注册实体类
@EntityScan(basePackages = {"com.torvevio.nebula.task.local.entity"})
//注册jpa支持dao层
@EnableJpaRepositories(basePackages = {"com.torvevio.nebula.task.local.repository"})
//注册公用bean管理对象管理
@ComponentScan(basePackages = "com.torvevio.nebula.task")
@Component("_nebulaSchedulerConfig")

@EnableElasticsearchRepositories(
    basePackages = {
        "com.torvevio.nebula.task.local.log"}
)
public class SchedulerAutoConfiguration {

    // Read only inside each thread factory's newThread, so it is first needed when a pool creates
    // a thread, well after injection has run.
    @Autowired
    private ApplicationContext applicationContext;

    // Core and maximum size are both 3 and the LinkedBlockingQueue has no bound, so the pool never
    // grows past 3 threads. Extra work waits in the queue, and the 10-second keep-alive would only
    // apply to threads above core, which never exist here.
    @Bean(name = "platform_dTaskMasterKeeperThreadExecutor")
    public ThreadPoolExecutor getDynamicTaskMasterKeeperThreadExecutor() {
        ThreadPoolExecutor dynamicTaskMasterKeeperThreadExecutor = new ThreadPoolExecutor(3, 3, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new ThreadFactory() {

            // Each factory has its own counter; incrementAndGet starts from 0, so the first thread
            // is named platform_DynamicTask_MasterKeeperThread_1.
            private AtomicInteger count = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "platform_DynamicTask_MasterKeeperThread_" + count.incrementAndGet());
                ClassLoader classLoader = applicationContext.getClassLoader();
                // Without this the new thread inherits the context loader of whichever thread
                // triggered its creation; setting it keeps context-loader class lookups on the
                // application's loader.
                thread.setContextClassLoader(classLoader);
                // Non-daemon threads keep the JVM running until the pool is shut down.
                thread.setDaemon(false);
                return thread;
            }
        });
        return dynamicTaskMasterKeeperThreadExecutor;
    }

    @Bean(name = "platform_dTaskOperationThreadExecutor")
    public ExecutorService getDynamicTaskOperationThreadExecutor() {
        // This pool is fixed at 2 threads with an unbounded queue, built the same way as the
        // master keeper pool. Each operation runs with the security context of the caller that
        // submits it, so the operator converters see the signed-in user.
        ThreadPoolExecutor dynamicTaskMasterKeeperThreadExecutor = new ThreadPoolExecutor(2, 2, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), new ThreadFactory() {

            private AtomicInteger count = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "platform_DynamicTask_OperationThread_" + count.incrementAndGet());
                ClassLoader classLoader = applicationContext.getClassLoader();
                thread.setContextClassLoader(classLoader);
                thread.setDaemon(false);
                return thread;
            }
        });
        // Only the wrapper is registered as a bean, so callers get a plain ExecutorService and
        // cannot reach the underlying ThreadPoolExecutor's sizing or queue.
        return new DelegatingSecurityContextExecutorService(dynamicTaskMasterKeeperThreadExecutor);
    }

    // Prototype scope with parameters means each getBean call with a task and script yields a
    // fresh operation; this form is handed createIgnorePrefix, while each other create overload
    // passes its own DynamicTaskOperation constant.
    @Bean
    @Scope("prototype")
    public DynamicTaskOperationCreateTask getDynamicTaskOperationCreateTask(DynamicTaskSchedulerVo task, String scriptContent) {
        return new DynamicTaskOperationCreateTask(task, scriptContent, DynamicTaskOperation.createIgnorePrefix);
    }

    // Create from individual fields, including taskType and executePoint; the trailing varargs are
    // passed on as args.
    @Bean
    @Scope("prototype")
    public DynamicTaskOperationCreateTask getDynamicTaskOperationCreateTask(String appCode, String taskCode, String invokeBeanName, String method,
                                                                            Integer taskType, String executeExpression, Date executePoint,
                                                                            Date validityTime, String taskDesc, Object... args) {
        return new DynamicTaskOperationCreateTask(appCode, taskCode, invokeBeanName, method,
                taskType, executeExpression, executePoint, validityTime, taskDesc, DynamicTaskOperation.createIgnorePrefixForTaskType, args);
    }

    // Same field-based create but without taskType and executePoint, paired with
    // createIgnorePrefixForParams.
    @Bean
    @Scope("prototype")
    public DynamicTaskOperationCreateTask getDynamicTaskOperationCreateTask(String appCode, String taskCode, String invokeBeanName, String method,
                                                                            String executeExpression, Date validityTime,
                                                                            String taskDesc, Object... args) {
        return new DynamicTaskOperationCreateTask(appCode, taskCode, invokeBeanName, method,
                executeExpression, validityTime, taskDesc, DynamicTaskOperation.createIgnorePrefixForParams, args);
    }

    // Batch form: a list of tasks plus invokeType and applicationName, built as a create operation
    // but with saveIgnorePrefix.
    @Bean
    @Scope("prototype")
    public DynamicTaskOperationCreateTask getDynamicTaskOperationCreateTask(List<DynamicTaskSchedulerVo> tasks, Integer invokeType, String applicationName, String appCode) {
        return new DynamicTaskOperationCreateTask(tasks, invokeType, applicationName, appCode, DynamicTaskOperation.saveIgnorePrefix);
    }

    // The update factories mirror the create ones: task plus script here, individual fields in the
    // next overload.
    @Bean
    @Scope("prototype")
    public DynamicTaskOperationUpdateTask getDynamicTaskOperationUpdateTask(DynamicTaskSchedulerVo task, String scriptContent) {
        return new DynamicTaskOperationUpdateTask(task, scriptContent, DynamicTaskOperation.updateIgnorePrefix);
    }

    @Bean
    @Scope("prototype")
    public DynamicTaskOperationUpdateTask getDynamicTaskOperationUpdateTask(String appCode, String taskCode,
                                                                            String executeExpression, Date validityTime,
                                                                            String taskDesc, Object... args) {
        return new DynamicTaskOperationUpdateTask(appCode, taskCode,
                executeExpression, validityTime, taskDesc, DynamicTaskOperation.updateIgnorePrefixForParams, args);
    }

    // Unlike the other factories, the caller supplies the DynamicTaskOperation, which is passed
    // through together with the array of task codes.
    @Bean
    @Scope("prototype")
    public DynamicTaskOperationUpdateTask getDynamicTaskOperationUpdateTask(String appCode, String[] taskCodes, DynamicTaskOperation dynamicTaskOperation) {
        return new DynamicTaskOperationUpdateTask(appCode, taskCodes, dynamicTaskOperation);
    }

    // Lookup of one task by its code, application name and app code.
    @Bean
    @Scope("prototype")
    public DynamicTaskOperationFindTask getDynamicTaskOperationFindTask(String taskCode, String applicationName, String appCode) {
        return new DynamicTaskOperationFindTask(taskCode, applicationName, appCode);
    }

    // Paged query filtered by the conditions DTO.
    @Bean
    @Scope("prototype")
    public DynamicTaskOperationFindTask getDynamicTaskOperationFindTask(Pageable pageable, DynamicTaskSchedulerDto conditions) {
        return new DynamicTaskOperationFindTask(pageable, conditions);
    }

    /**
     * 动态任务加载过程使用的调度器
     */
    @Bean(name = "platform_dynamicTaskLoadingThreadScheduler")
    public ThreadPoolTaskScheduler getInitProcessThreadPoolExecutor() {
        // ThreadPoolTaskScheduler only builds its underlying executor during bean initialization,
        // so callers must take it from the container rather than use the object straight from this
        // method.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setBeanName("platform_dynamicTaskMSThreadScheduler");
        scheduler.setDaemon(false);
        // Up to 50 scheduled runs can execute at the same time; further due runs wait for a free
        // thread.
        scheduler.setPoolSize(50);
        scheduler.setThreadFactory(new ThreadFactory() {
            private AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread currentThread = new Thread(r);
                ClassLoader classLoader = applicationContext.getClassLoader();
                currentThread.setDaemon(false);
                // Thread names come from this factory. The counter starts at 1 and getAndIncrement
                // returns the old value, so the first thread is
                // platform_DynamicTask_LoadingThread_1.
                currentThread.setName("platform_DynamicTask_LoadingThread_" + count.getAndIncrement());
                currentThread.setContextClassLoader(classLoader);
                return currentThread;
            }
        });
        scheduler.setThreadNamePrefix("platform_dynamicTaskMSThreadScheduler_");
        return scheduler;
    }

    /**
     * 为 DynamicTaskScheduler 创建计时器，这是用来控制所有的任务执行线程的总体调度器
     */
    @Bean(name = "nebula_dynamicTaskScheduler")
    public ThreadPoolTaskScheduler getThreadPoolTaskScheduler() {
        // Built like the loading scheduler but as a separate pool, so loading work and task
        // execution do not compete for the same 50 threads.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.setBeanName("platform_dynamicTaskScheduler");
        scheduler.setDaemon(false);
        scheduler.setPoolSize(50);
        scheduler.setThreadFactory(new ThreadFactory() {
            private AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread currentThread = new Thread(r);
                ClassLoader classLoader = applicationContext.getClassLoader();
                currentThread.setDaemon(false);
                // The first thread of this scheduler is named platform_DynamicTask_1.
                currentThread.setName("platform_DynamicTask_" + count.getAndIncrement());
                currentThread.setContextClassLoader(classLoader);
                return currentThread;
            }
        });
        scheduler.setThreadNamePrefix("platform_");
        return scheduler;
    }
}
