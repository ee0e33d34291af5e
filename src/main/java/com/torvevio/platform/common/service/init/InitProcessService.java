package com.torvevio.platform.common.service.init;

/**
 * 初始化处理类
 */
public interface InitProcessService {

    /**
     * 全局默认排序
     */
    int DEFAULT_SORT = Integer.MAX_VALUE;

    /**
     * 初始化处理执行的优先级，数字越小，执行优先级越高
     *
     * @return 优先级
     */
    default int sort() {
        // Integer.MAX_VALUE makes implementations that keep this default run after every one that
        // sets a smaller sort value.
        return InitProcessService.DEFAULT_SORT;
    }

    /**
     * 当次初始化流程是否需要执行
     *
     * @return true：执行init方法，false：跳过本初始化流程
     */
    boolean doProcess();

    /**
     * 遇到异常是否需要停止初始化处理
     *
     * @return true：一旦异常，停止后续初始化处理流程
     */
    default boolean stopOnException() {
        return false;
    }

    /**
     * 初始化服务方法
     */
    void init();

}
