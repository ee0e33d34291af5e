/*
 * Static bounded queue of up to 1000 responses, linking producer tasks that call append to the
 * consumer thread that calls take. Its only state is one shared LinkedBlockingQueue, which handles
 * concurrent access itself.
 */
package com.torvevio.platform.tcc.common.joinpoint;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于缓存待发送至客户端的响应结果的有界队列。
 */
public final class ResponseConsumerQueue {
    /**
     * 响应结果队列，容量为1000，类加载时即完成初始化
     */
    private static LinkedBlockingQueue<JoinPointerResponse> responsesQueue = new LinkedBlockingQueue<>(1000);

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseConsumerQueue.class);

    private ResponseConsumerQueue() {
        // 避免工具类构造
    }

    /**
     * 向队列中追加响应结果数据
     * 
     * @param joinPointerResponse
     */
    public static void append(JoinPointerResponse joinPointerResponse) {
        // Null is skipped, because LinkedBlockingQueue rejects null elements.
        if (joinPointerResponse == null) {
            return;
        }
        // add does not wait: with 1000 responses already pending, it throws IllegalStateException
        // to the producer instead of blocking.
        ResponseConsumerQueue.responsesQueue.add(joinPointerResponse);
    }

    /**
     * 从队列中取出响应结果，队列为空时阻塞等待；线程被中断时返回null
     * 
     * @return
     */
    public static JoinPointerResponse take() {
        try {
            return ResponseConsumerQueue.responsesQueue.take();
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
            // Restores the interrupt flag that the throw cleared, so the caller can still see it.
            // JoinPointerResponseConsumer checks for this null return to stop its loop.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
