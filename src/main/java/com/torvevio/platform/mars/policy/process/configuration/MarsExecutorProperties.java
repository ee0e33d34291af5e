/*
 * Holds the sizes of a timer trigger container and of two thread pools, one for rule chain
 * execution and one for parallel branch tasks. Spring Boot binds them from properties under the
 * mars.executor prefix, and each field keeps its default when no property is set.
 */
package com.torvevio.platform.mars.policy.process.configuration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Configuration
@Component
@ConfigurationProperties(prefix = "mars.executor")
public class MarsExecutorProperties {
    /**
     * 定时器线程触发容器大小
     */
    private int timerAcceptorSize = 5;

    /**
     * 规则链路执行线程池的初始（核心）线程数
     */
    private int extcutorInitSize = 10;

    /**
     * 规则链路执行线程池的最大线程数
     */
    private int extcutorMaxSize = 50;

    /**
     * 并行分支异步任务线程池的初始（核心）线程数
     */
    private int taskInitSize = 5;

    /**
     * 并行分支异步任务线程池的最大线程数
     */
    private int taskMaxSize = 20;

    public int getTimerAcceptorSize() {
        return timerAcceptorSize;
    }

    public void setTimerAcceptorSize(int timerAcceptorSize) {
        this.timerAcceptorSize = timerAcceptorSize;
    }

    /**
     * Binding goes through the setters, so the key follows the name as spelled, for example
     * mars.executor.extcutor-init-size=10.
     */
    public int getExtcutorInitSize() {
        return extcutorInitSize;
    }

    public void setExtcutorInitSize(int extcutorInitSize) {
        this.extcutorInitSize = extcutorInitSize;
    }

    public int getExtcutorMaxSize() {
        return extcutorMaxSize;
    }

    public void setExtcutorMaxSize(int extcutorMaxSize) {
        this.extcutorMaxSize = extcutorMaxSize;
    }

    public int getTaskInitSize() {
        return taskInitSize;
    }

    public void setTaskInitSize(int taskInitSize) {
        this.taskInitSize = taskInitSize;
    }

    public int getTaskMaxSize() {
        return taskMaxSize;
    }

    /**
     * Any int is stored as given.
     */
    public void setTaskMaxSize(int taskMaxSize) {
        this.taskMaxSize = taskMaxSize;
    }
}
