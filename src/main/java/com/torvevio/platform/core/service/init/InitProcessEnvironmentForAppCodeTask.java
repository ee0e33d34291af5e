/*
 * Runs the environment initialisation steps for one app code on a pooled thread. It sets the app
 * in the tenant context, sorts every InitProcessEnvironmentService bean by its sort value and
 * takes a Redis mutex named after the app code and this application. It then runs each step whose
 * doInitForAppCode check returns true, and finally releases the lock and clears the context. A
 * failing step is logged and skipped unless that step asks to stop on exceptions.
 */
package com.torvevio.platform.core.service.init;

import com.torvevio.platform.common.service.redis.RedisMutexService;
import com.torvevio.platform.common.util.tenant.TenantContextHolder;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class InitProcessEnvironmentForAppCodeTask {
    @Autowired(required = false)
    private List<InitProcessEnvironmentService> initProcessEnvironmentServices;

    @Autowired
    private RedisMutexService redisMutexService;

    @Value("${spring.application.name}")
    private String applicationName;

    private static final Logger LOGGER = LoggerFactory.getLogger(InitProcessEnvironmentForAppCodeTask.class);

    /**
     * When called through the Spring proxy this runs on the initProcessThreadPoolExecutor pool, so
     * the caller returns at once and exceptions thrown here do not reach it.
     */
    @Async("initProcessThreadPoolExecutor")
    public void init(String appCode) {
        // With no services registered, whether null under required=false or an empty list, the
        // method leaves before touching the tenant context or the lock.
        if (CollectionUtils.isEmpty(this.initProcessEnvironmentServices)) {
            return;
        }

        //线程统一的租户和应用上下文
        TenantContextHolder.setApp(appCode);

        // Sorts in ascending order, so sort values 10, MAX_VALUE and 5 run as 5, 10, MAX_VALUE;
        // Integer.compare avoids the overflow that subtracting MAX_VALUE would cause.
        List<InitProcessEnvironmentService> queue = this.initProcessEnvironmentServices.stream().sorted((t, s) -> {
            return Integer.compare(t.sort(), s.sort());
        }).collect(Collectors.toList());

        // The key joins "_starting_init_", the app code, "_" and the application name, so app A1
        // in application core locks on _starting_init_A1_core, and each app code gets its own lock
        // for each application.
        String redisKey = StringUtils.join(new String[] { "_starting_init", "_", appCode, "_", this.applicationName });
        try {
            LOGGER.info("....appcode[{}] init process handing!", appCode);
            this.redisMutexService.lock(redisKey);
            this.init(queue, appCode);
            LOGGER.info("....appcode[{}] init process done!", appCode);
        }catch (RuntimeException e) {
            LOGGER.info("....appcode[{}] init process error!", appCode);
            // Any runtime failure, including one rethrown by a stop-on-exception step, is
            // rewrapped as an IllegalArgumentException with the same message.
            throw new IllegalArgumentException(e.getMessage(), e);
        } finally {
            // Runs on success and on failure alike, so neither the lock nor this thread's tenant
            // context carries over to the next task run on the pooled thread.
            this.redisMutexService.unlock(redisKey);
            TenantContextHolder.clean();
        }
    }

    private void init(List<InitProcessEnvironmentService> queue, String appCode) {
        for (InitProcessEnvironmentService initProcessService : queue) {
            try {
                // doInitForAppCode decides for each app whether the step applies, and false skips
                // initForAppCode without any log entry.
                boolean doProcess = initProcessService.doInitForAppCode(appCode);
                if (doProcess) {
                    initProcessService.initForAppCode(appCode);
                }
            } catch (RuntimeException e) {
                // A step that does not stop on exceptions, which is the default, only logs a
                // warning and the loop moves on; otherwise the error is logged and rethrown, which
                // ends the loop before any later step runs.
                boolean stopOnException = initProcessService.stopOnException();

                if (!stopOnException) {
                    LOGGER.warn(e.getMessage(), e);
                } else {
                    LOGGER.error(e.getMessage(), e);
                    throw e;
                }
            }
        }
    }
}
