package com.torvevio.platform.common.service.init;

public interface InitProcessEnvironmentService {

    /**
     * 默认排序值为 {@link Integer#MAX_VALUE}
     */
    public final static int DEFAULT_SORT = Integer.MAX_VALUE;

    /**
     * 此方法返回值表示此服务在初始化环境的顺序。
     *
     * @return 返回值越小则越早加载，默认为 {@link Integer#MAX_VALUE}
     */
    default int sort() {
        return DEFAULT_SORT;
    }

    /**
     * 初始化过程中的处理逻辑
     *
     * @param appCode appCode
     */
    void initForAppCode(String appCode);

    /**
     * 是否需要执行初始化（如有必要，可在此方法中进行健康检查）
     * @param appCode
     * @return true => 执行初始化
     */
    boolean doInitForAppCode(String appCode);

    /**
     * 初始化过程中的处理逻辑
     *
     * @param tenantCode tenantCode
     */
    default void initForTenantCode(String tenantCode) {

    }

    /**
     * 是否需要执行初始化
     * @param tenantCode
     * @return true => 执行初始化
     */
    default boolean doInitForTenantCode(String tenantCode) {
        return false;
    }

    /**
     * 若初始化过程发生异常是否停止初始化
     *
     * @return true 停止初始化
     */
    default boolean stopOnException() {
        return false;
    }
}
