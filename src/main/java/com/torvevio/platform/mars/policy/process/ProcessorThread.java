package com.torvevio.platform.mars.policy.process;

/**
 * 执行规则的线程。
 */
public class ProcessorThread extends Thread {
}
