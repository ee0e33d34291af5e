/*
 * Subclasses Spring Cloud Consul's auto-registration so that outside callers can set the
 * registered port only while it is unset, and can deregister the service.
 */
package com.torvevio.platform.solar.starter.configuration.consul;

import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoRegistration;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistry;

/**
 * 手动创建的consul自动注册组件：开放端口设置与注销，供注册中心管理使用
 */
public class ConsulAutoServiceRegistration extends org.springframework.cloud.consul.serviceregistry.ConsulAutoServiceRegistration {

    public ConsulAutoServiceRegistration(ConsulServiceRegistry serviceRegistry,
                                         AutoServiceRegistrationProperties autoServiceRegistrationProperties,
                                         ConsulDiscoveryProperties properties, ConsulAutoRegistration registration) {
        super(serviceRegistry, autoServiceRegistrationProperties, properties, registration);
    }

    /**
     * 端口尚未设置时设置注册的端口
     */
    @SuppressWarnings("deprecation")
    public void setPortIfNeeded(int port) {
        // compareAndSet(0, port) succeeds only while the stored port is 0, so once a port such as
        // 8080 is set, a later call with 9090 changes nothing.
        getPort().compareAndSet(0, port);
    }

    /**
     * 从consul注销本服务
     */
    @Override
    public void deregister() {
        // Declared public so callers outside the class hierarchy can trigger deregistration, while
        // the behaviour stays the parent's.
        super.deregister();
    }
}
