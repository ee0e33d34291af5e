package com.torvevio.platform.tcc.client.starter.service;

import com.torvevio.platform.tcc.client.starter.interceptor.TccTransactionInstanceProcess;

/**
 * @comments 当前线程处理的TCC事务信息，将该信息逐层传递
 */
public interface TransactionInstanceProcessService {
    /**
     * <p>
     * 获取当前线程中tcc的事务。如果没有，则创建并返回
     * </p>
     *
     * @param localCreate {@link TccTransactionInstanceProcess#localCreate}
     * @return 当前线程中唯一的一个{@link TccTransactionInstanceProcess}
     */
    TccTransactionInstanceProcess getAndCreate(boolean localCreate);

    /**
     * <p>
     * 获取当前整个服务中的调用系统业务中存在的线程事务信息，如果当前系统并没有在上传的系统线程中携带TCC事务，将直接抛出异常
     * </p>
     *
     * @return {@link TccTransactionInstanceProcess}
     */
    TccTransactionInstanceProcess get();

    /**
     * <p>
     * 判断当前服务线程中是否涉及TCC事务
     * </p>
     *
     * @return 是否涉及
     */
    boolean hasProcess();

    /**
     * <p>
     * 清理当前线程中保存的TCC事务信息，释放资源
     * </p>
     *
     */
    void clear();
}
