/*
 * Runs every registered InitProcessEnvironmentService for one app code on the
 * initProcessThreadPoolExecutor, in ascending sort() order. While they run, the app code is set in
 * TenantContextHolder and a lock from RedisMutexService is held; the lock is released and the
 * holder cleared afterwards. For each service, doInitForAppCode gates initForAppCode, and a
 * RuntimeException is logged and skipped unless stopOnException is true, which stops the remaining
 * services.
 */
package com.torvevio.platform.common.service.init;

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

    /**
     * Optional, so with no such beans the list stays null and init returns at once.
     */
    @Autowired(required = false)
    private List<InitProcessEnvironmentService> initProcessEnvironmentServices;

    @Autowired
    private RedisMutexService redisMutexService;

    @Value("${spring.application.name}")
    private String applicationName;

    private static final Logger LOGGER = LoggerFactory.getLogger(InitProcessEnvironmentForAppCodeTask.class);

    @Async("initProcessThreadPoolExecutor")
    public void init(String appCode) {
        if (CollectionUtils.isEmpty(initProcessEnvironmentServices)) {
            return;
        }
        TenantContextHolder.setApp(appCode);
        // The sort is stable, so services with equal values, such as the default
        // Integer.MAX_VALUE, keep the injected list's order.
        List<InitProcessEnvironmentService> queue = initProcessEnvironmentServices.stream()
                .sorted((t, s) -> Integer.compare(t.sort(), s.sort()))
                .collect(Collectors.toList());

        // For app code A and application name svc, the key is _starting_init_A_svc.
        String redisKey = StringUtils.join("_starting_init", "_", appCode, "_", applicationName);
        try {

            LOGGER.info("....appcode[{}] init process handing!", appCode);
            redisMutexService.lock(redisKey);
            this.init(queue, appCode);
            LOGGER.info("....appcode[{}] init process done!", appCode);
        } catch (RuntimeException e) {
            LOGGER.info("....appcode[{}] init process error!", appCode);
            throw new IllegalArgumentException(e.getMessage(), e);
        } finally {
            redisMutexService.unlock(redisKey);
            TenantContextHolder.clean();
        }
    }

    private void init(List<InitProcessEnvironmentService> queue, String appCode) {
        for (InitProcessEnvironmentService initProcessService : queue) {
            try {
                boolean doProcess = initProcessService.doInitForAppCode(appCode);
                if (doProcess) {
                    initProcessService.initForAppCode(appCode);
                }
            } catch (RuntimeException e) {
                boolean stopOnException = initProcessService.stopOnException();
                if (!stopOnException) {
                    LOGGER.warn(e.getMessage(), e);
                    continue;
                } else {
                    LOGGER.error(e.getMessage(), e);
                    throw e;
                }
            }
        }
    }
}
