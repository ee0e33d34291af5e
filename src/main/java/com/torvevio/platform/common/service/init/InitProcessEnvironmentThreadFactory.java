/*
 * Names each new thread initProcess-thread-N, where N counts up from 1 per factory instance
 * through an atomic counter, so concurrent calls never get the same number.
 */
package com.torvevio.platform.common.service.init;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component
public class InitProcessEnvironmentThreadFactory implements ThreadFactory {

    private AtomicInteger count = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable r) {
        String threadName = "initProcess-thread-" + count.incrementAndGet();
        return new Thread(r, threadName);
    }
}
