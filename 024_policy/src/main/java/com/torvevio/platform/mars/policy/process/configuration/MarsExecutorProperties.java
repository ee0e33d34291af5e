package com.torvevio.platform.mars.policy.process.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Configuration
@Component
public class MarsExecutorProperties {
    /**
     * 定时器线程触发容器大小
     */
    private int marTimerAcceptorSize;


}
