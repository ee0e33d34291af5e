/*
 * Runs one dynamic task loading pass for a given app code and application name on whatever thread
 * executes it; as a prototype bean, each instance carries its own pair of keys.
 */
package com.torvevio.nebula.task.local.service.scheduler;

import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.nebula.task.service.DynamicTaskSchedulerVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 动态任务加载循环的实现方法；
 */
@Component("_DynamicLoadingTask")
@Scope("prototype")
@Lazy
public class DynamicLoadingSchedulerTask implements Runnable {

    private String appCode;
    private String applicationName;

    @Autowired
    private DynamicTaskSchedulerVoService dynamicTaskSchedulerVoService;

    public DynamicLoadingSchedulerTask(String appCode, String applicationName) {
        this.appCode = appCode;
        this.applicationName = applicationName;
    }

    @Override
    public void run() {
        try {
            Thread currentThread = Thread.currentThread();
            if (currentThread.isInterrupted()) {
                return;
            }
            dynamicTaskSchedulerVoService.loading(applicationName, appCode);
        } finally {
            // Runs on every exit, including the early return and any exception from loading, so
            // tenant context set during loading is not left on the thread.
            TenantContextHolder.clean();
        }
    }
}
