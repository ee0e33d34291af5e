/*
 * Keeps one TccTransactionInstanceProcess per thread for each instance of this service.
 * getAndCreate creates it lazily, get and hasProcess read it, and clear drops it so that the
 * thread starts fresh next time.
 */
package com.torvevio.platform.tcc.client.starter.service.internal;

import com.torvevio.platform.tcc.client.starter.interceptor.TccTransactionInstanceProcess;
import com.torvevio.platform.tcc.client.starter.service.TransactionInstanceProcessService;

/**
 * @comments 当前线程处理的TCC事务信息，将该信息逐层传递
 */
public class TransactionInstanceProcessServiceImpl implements TransactionInstanceProcessService {

    /**
     * TCC事务上下文，用于存取该事务信息
     */
    private ThreadLocal<TccTransactionInstanceProcess> tccTransactionThreadLocal = new ThreadLocal<>();

    /**
     * <p>
     * 获取当前线程中tcc的事务。如果没有，则创建并返回
     * </p>
     *
     * @param localCreate {@link TccTransactionInstanceProcess#localCreate}
     * @return 当前线程中唯一的一个
     */
    @Override
    public TccTransactionInstanceProcess getAndCreate(boolean localCreate) {
        TccTransactionInstanceProcess current = tccTransactionThreadLocal.get();
        // localCreate matters only when the instance is created; a later call with a different
        // flag returns the existing instance unchanged.
        if (current == null) {
            current = new TccTransactionInstanceProcess(localCreate);
            tccTransactionThreadLocal.set(current);
        }
        return current;
    }

    /**
     * <p>
     * 获取当前整个服务中的调用系统业务中存在的线程事务信息，如果当前系统并没有在上传的系统线程中携带TCC事务，将直接抛出异常
     * </p>
     *
     * @return {@link TccTransactionInstanceProcess}
     */
    @Override
    public TccTransactionInstanceProcess get() {
        if (!this.hasProcess()) {
            // A missing context is signalled with NullPointerException, never by returning null.
            throw new NullPointerException("当前事务上下文中并没有携带tcc事务信息，请检查!!");
        }
        return this.tccTransactionThreadLocal.get();
    }

    /**
     * <p>
     * 判断当前服务线程中是否涉及TCC事务
     * </p>
     *
     * @return 是否涉及
     */
    @Override
    public boolean hasProcess() {
        return this.tccTransactionThreadLocal.get() != null;
    }

    @Override
    public void clear() {
        // After null is stored, hasProcess returns false and the next getAndCreate builds a new
        // instance.
        this.tccTransactionThreadLocal.set(null);
    }
}
