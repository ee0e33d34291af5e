/*
 * Thread factory that names each new thread initProcess-thread-N, with N counting up from 1 for
 * each factory instance.
 */
package com.torvevio.platform.core.service.init;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component
public class InitProcessEnvironmentThreadFactory implements ThreadFactory {
    private AtomicInteger count = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable r) {

        // incrementAndGet is atomic, so concurrent calls still get distinct numbers, and the first
        // thread is named initProcess-thread-1.
        String threadName = "initProcess-thread-" + this.count.incrementAndGet();
        Thread initProcessEnvironmentThread = new Thread(r, threadName);

        return initProcessEnvironmentThread;
    }
}
