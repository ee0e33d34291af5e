/*
 * Contract for one initialisation step that runs for each app code, with an optional tenant-level
 * part. By default a step runs last in order, skips tenant initialisation and does not stop the
 * sequence when it fails.
 */
package com.torvevio.platform.core.service.init;

public interface InitProcessEnvironmentService extends com.torvevio.platform.common.service.init.InitProcessEnvironmentService {
    /**
     * Integer.MAX_VALUE places steps that keep the default after every step that sets a lower sort
     * value.
     */
    public static final int DEFAULT_SORT = Integer.MAX_VALUE;

    default int sort() {
        return DEFAULT_SORT;
    }

    void initForAppCode(String appCode);

    boolean doInitForAppCode(String appCode);

    default void initForTenantCode(String tenantCode) {

    }

    default boolean doInitForTenantCode(String tenantCode){
        return false;
    }

    default boolean stopOnException() {
        return false;
    }
}
