/*
 * Runnable whose run method does nothing; it keeps no state.
 */
package com.torvevio.platform.mars.policy.process.executor;

/**
 * 基于Runable接口的功能节点处理类
 */
public class ProcessorLinkedRunnable implements Runnable{

    @Override
    public void run() {
    }

}
