/*
 * Mutable record of how one TCC instance is being handled on the current thread: its uuid, whether
 * it was created locally, a cycle counter, an error flag with its cause, and a Spring
 * TransactionStatus.
 */
package com.torvevio.platform.tcc.client.starter.interceptor;

import org.springframework.transaction.TransactionStatus;

/**
 * 当前线程中 tcc 事务实例的处理过程信息
 */
public class TccTransactionInstanceProcess {
    /**
     * 计数
     */
    private int cycles = 0;
    /**
     * tcc 事务实例 uuid
     */
    private String uuid;
    /**
     * 标记本次请求是否在执行过程中出现异常
     */
    private boolean isError;
    /**
     * 异常
     */
    private Throwable targetCase;
    /**
     * 标记该事务实例是本地创建
     */
    private boolean localCreate = false;
    /**
     * Spring transaction status kept alongside the instance; it stays null until
     * setTransactionStatus is called.
     */
    private TransactionStatus transactionStatus;

    /**
     * Only localCreate is set here; uuid starts null and cycles at 0 until their setters are
     * called.
     */
    public TccTransactionInstanceProcess(boolean localCreate) {
        this.localCreate = localCreate;
    }

    public int getCycles() {
        return cycles;
    }

    public void setCycles(int cycles) {
        this.cycles = cycles;
    }

    /**
     * Adds one per call with no upper check; the interceptor resets the count with setCycles(0).
     */
    public void incrementCycles() {
        this.cycles++;
    }

    /**
     * Has no lower bound, so decrementing at 0 yields -1.
     */
    public void decrementCycles() {
        this.cycles--;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    public Throwable getTargetCase() {
        return targetCase;
    }

    public void setTargetCase(Throwable targetCase) {
        this.targetCase = targetCase;
    }

    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(TransactionStatus transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    public boolean isLocalCreate() {
        return localCreate;
    }

    public void setLocalCreate(boolean localCreate) {
        this.localCreate = localCreate;
    }
}
