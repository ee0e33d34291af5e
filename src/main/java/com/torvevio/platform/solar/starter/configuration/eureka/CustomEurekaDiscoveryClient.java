/*
 * Extends Spring Cloud's EurekaDiscoveryClient and keeps its own reference to the EurekaClient
 * passed in, so holders of this wrapper can reach that client through getEurekaClient.
 */
package com.torvevio.platform.solar.starter.configuration.eureka;

import com.netflix.discovery.EurekaClient;
import com.netflix.discovery.EurekaClientConfig;

import org.springframework.cloud.netflix.eureka.EurekaDiscoveryClient;

/**
 * 手动创建的eureka发现客户端：保留其eureka客户端，注销注册中心时用它关闭（并注销本服务）
 */
public class CustomEurekaDiscoveryClient extends EurekaDiscoveryClient {

    private final EurekaClient eurekaClient;

    public CustomEurekaDiscoveryClient(EurekaClient eurekaClient, EurekaClientConfig clientConfig) {
        super(eurekaClient, clientConfig);
        // Keeps the same client object the parent received, not a new one.
        this.eurekaClient = eurekaClient;
    }

    public EurekaClient getEurekaClient() {
        return eurekaClient;
    }
}
