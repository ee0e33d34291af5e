/*
 * Builds a Consul client from the given ConsulProperties, registers the running web service with
 * Consul and returns a discovery client over the same Consul client. consulDiscoveryClient drives
 * the flow: it creates the client, has register assemble and start the auto-registration, then
 * stores that registration as a singleton bean. A single set of default discovery, heartbeat and
 * auto-registration properties is shared by every object built here. A context that is not a web
 * server context is rejected before anything is started.
 */
package com.torvevio.platform.solar.starter.configuration.consul;

import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.ecwid.consul.v1.ConsulClient;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationProperties;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;
import org.springframework.cloud.consul.ConsulProperties;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryClient;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.discovery.ReregistrationPredicate;
import org.springframework.cloud.consul.discovery.TtlScheduler;
import org.springframework.cloud.consul.serviceregistry.ConsulAutoRegistration;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistry;
import org.springframework.context.ApplicationContext;

/**
 * 手动创建自动注册客户端配置类
 *
 */
public class ConsulDiscoveryClientConfiguration {
    /**
     * Used only to build the discovery properties below.
     */
    private InetUtils inetUtils = new InetUtils(new InetUtilsProperties());

    private RegisterEntity register;

    private ConsulProperties consulProperties;

    private ApplicationContext applicationContext;

    /**
     * Default-constructed and shared by the TTL scheduler, the service registry and the
     * auto-registration.
     */
    private HeartbeatProperties heartbeatProperties = new HeartbeatProperties();

    /**
     * The same instance reaches the scheduler, the registry, the registration and the returned
     * discovery client.
     */
    private ConsulDiscoveryProperties consulDiscoveryProperties = new ConsulDiscoveryProperties(inetUtils);

    private AutoServiceRegistrationProperties autoServiceRegistrationProperties = new AutoServiceRegistrationProperties();

    public ConsulDiscoveryClientConfiguration(ConsulProperties consulProperties, ApplicationContext applicationContext,
                                              RegisterEntity register) {
        this.consulProperties = consulProperties;
        this.applicationContext = applicationContext;
        this.register = register;
    }

    /**
     * Each call makes a new Consul client and starts a new registration, so a second call under
     * the same register name fails when the bean is registered.
     */
    public ConsulDiscoveryClient consulDiscoveryClient() {
        ConsulClient consulClient = consulClient(consulProperties);
        ConsulAutoServiceRegistration registration = register(consulClient);
        //完成请求注册，并创建Bean定义
        String registrationName = StringUtils.join(new String[]{register.getName(), "-registration"});
        registerBean(registrationName, registration);
        // The registration has already started by this point; this client only reads services
        // through the shared client and properties.
        return new ConsulDiscoveryClient(consulClient, consulDiscoveryProperties);
    }

    /**
     * 手动注册bean
     */
    private void registerBean(String beanName, Object obj) {
        // Throws ClassCastException if the context's bean factory is not a
        // DefaultListableBeanFactory.
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
        // Throws IllegalStateException if a bean with this name already exists.
        beanFactory.registerSingleton(beanName, obj);
    }

    /**
     * 注册服务
     */
    private ConsulAutoServiceRegistration register(ConsulClient consulClient) {
        TtlScheduler ttlScheduler = new TtlScheduler(heartbeatProperties, consulDiscoveryProperties, consulClient, ReregistrationPredicate.DEFAULT);
        ConsulServiceRegistry consulServiceRegistry = new ConsulServiceRegistry(consulClient, consulDiscoveryProperties, ttlScheduler,heartbeatProperties);
        // The two null arguments are passed as is; heartbeat settings come from the shared
        // defaults.
        ConsulAutoRegistration consulAutoRegistration = ConsulAutoRegistration.registration(autoServiceRegistrationProperties, consulDiscoveryProperties, applicationContext, null,null,heartbeatProperties);
        ConsulAutoServiceRegistration registration = new ConsulAutoServiceRegistration(consulServiceRegistry, autoServiceRegistrationProperties, consulDiscoveryProperties, consulAutoRegistration);
        // The port is taken from the live web server, so this check runs before start().
        if (applicationContext instanceof WebServerApplicationContext) {
            registration.setPortIfNeeded(((WebServerApplicationContext) applicationContext).getWebServer().getPort());
        } else {
            // The scheduler and registry built above are left unused when this is thrown.
            throw new UnsupportedOperationException("该服务不是web服务，不支持注册服务！！");
        }
        // The context and port are both set before start() is called.
        registration.setApplicationContext(applicationContext);
        registration.start();
        return registration;
    }

    /**
     * 获取consul客户端
     */
    private ConsulClient consulClient(ConsulProperties consulProperties) {
        int agentPort = consulProperties.getPort();
        String agentHost = StringUtils.isEmpty(consulProperties.getScheme()) ? consulProperties.getHost() : consulProperties.getScheme() + "://" + consulProperties.getHost();
        // Without TLS settings a plain client is built on the host and port.
        if (consulProperties.getTls() == null) {
            return new ConsulClient(agentHost, agentPort);
        } else {
            ConsulProperties.TLSConfig tls = consulProperties.getTls();
            // Copies the keystore type, certificate and keystore paths and passwords into the
            // client's own TLS config type.
            com.ecwid.consul.transport.TLSConfig tlsConfig = new com.ecwid.consul.transport.TLSConfig(tls.getKeyStoreInstanceType(), tls.getCertificatePath(), tls.getCertificatePassword(), tls.getKeyStorePath(), tls.getKeyStorePassword());
            return new ConsulClient(agentHost, agentPort, tlsConfig);
        }
    }
}
