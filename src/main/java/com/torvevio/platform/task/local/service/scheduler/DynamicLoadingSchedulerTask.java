/*
 * Runnable that reloads the dynamic tasks of one application and tenant, created per use as a
 * prototype bean with both values passed to the constructor.
 */
package com.torvevio.platform.task.local.service.scheduler;

import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.platform.task.service.DynamicTaskSchedulerVoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 周期性加载指定应用和租户下的所有动态任务
 *
 */
@Component("_DynamicLoadingTask")
@Scope(value = "prototype")
@Lazy
public class DynamicLoadingSchedulerTask implements Runnable {

    //租户编号
    private String appCode;
    //应用名称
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
            // The tenant context is set before loading and cleared in finally, so the pooled
            // thread never keeps this tenant into its next run.
            TenantContextHolder.setApp(this.appCode);
            this.dynamicTaskSchedulerVoService.loading(applicationName, appCode);
        } finally {
            TenantContextHolder.clean();
        }
    }
}
