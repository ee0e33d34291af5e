/*
 * Builds a Eureka client and registration by hand from a given client config and application
 * context. instanceConfig derives the instance settings from the environment and the running web
 * server's port. consulDiscoveryClient turns those settings into an InstanceInfo, an
 * ApplicationInfoManager and a CloudEurekaClient, then builds a registration and registers it with
 * a new EurekaServiceRegistry. It then publishes the registration as a singleton named
 * registrationBeanName and returns a wrapper around the client. Each call creates a new client,
 * and registering the singleton under a name that is already taken throws IllegalStateException,
 * so each name can be used only once per context.
 */
package com.torvevio.platform.solar.starter.configuration.eureka;

import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.appinfo.HealthCheckHandler;
import com.netflix.appinfo.InstanceInfo;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.cloud.commons.util.IdUtils;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;
import org.springframework.cloud.netflix.eureka.CloudEurekaClient;
import org.springframework.cloud.netflix.eureka.EurekaClientConfigBean;
import org.springframework.cloud.netflix.eureka.EurekaInstanceConfigBean;
import org.springframework.cloud.netflix.eureka.InstanceInfoFactory;
import org.springframework.cloud.netflix.eureka.http.RestTemplateDiscoveryClientOptionalArgs;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaRegistration;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaServiceRegistry;
import org.springframework.context.ApplicationContext;

/**
 * 手动创建eureka发现客户端的配置类：构建本服务的实例信息与eureka客户端，把本服务注册到eureka，
 * 并以给定名称发布注册对象
 */
public class EurekaDiscoveryClientConfiguration {

    /**
     * Built with default InetUtilsProperties and passed to the instance config, which uses it to
     * find this host's address.
     */
    private InetUtils inetUtils = new InetUtils(new InetUtilsProperties());

    private EurekaClientConfigBean eurekaClientConfigBean;

    private ApplicationContext applicationContext;

    private String registrationBeanName;

    public EurekaDiscoveryClientConfiguration(EurekaClientConfigBean eurekaClientConfigBean,
                                              ApplicationContext applicationContext, String registrationBeanName) {
        this.eurekaClientConfigBean = eurekaClientConfigBean;
        this.applicationContext = applicationContext;
        this.registrationBeanName = registrationBeanName;
    }

    /**
     * 创建客户端，注册本服务，并发布注册对象（名称与consul的发现客户端配置中的方法名一致）
     */
    public CustomEurekaDiscoveryClient consulDiscoveryClient() {
        // The instance config comes first because the InstanceInfo, the manager and the
        // registration are all built from it.
        EurekaInstanceConfigBean instanceConfig = this.instanceConfig();
        InstanceInfo instanceInfo = new InstanceInfoFactory().create(instanceConfig);
        ApplicationInfoManager applicationInfoManager = new ApplicationInfoManager(instanceConfig, instanceInfo);
        // Uses RestTemplate-based transport arguments for talking to the Eureka server, and shares
        // the application context with the client.
        CloudEurekaClient eurekaClient = new CloudEurekaClient(applicationInfoManager, eurekaClientConfigBean,
                new RestTemplateDiscoveryClientOptionalArgs(), applicationContext);
        EurekaRegistration registration = EurekaRegistration.builder(instanceConfig)
                .with(applicationInfoManager).with(eurekaClient)
                .with(applicationContext.getBeanProvider(HealthCheckHandler.class)).build();
        new EurekaServiceRegistry().register(registration);
        // Assumes the context's autowire-capable factory is a DefaultListableBeanFactory; any
        // other type makes this cast throw ClassCastException.
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
        // The singleton is registered after the registry call, so the bean is only published once
        // registration has returned normally.
        beanFactory.registerSingleton(registrationBeanName, registration);
        return new CustomEurekaDiscoveryClient(eurekaClient, eurekaClientConfigBean);
    }

    /**
     * 本服务的实例信息：应用名取spring.application.name，端口取运行中的web服务端口
     */
    private EurekaInstanceConfigBean instanceConfig() {
        // Non-web contexts are rejected because the port below can only come from an embedded web
        // server.
        if (!(applicationContext instanceof WebServerApplicationContext)) {
            throw new UnsupportedOperationException("该服务不是web服务，不支持注册服务！！");
        }
        EurekaInstanceConfigBean instanceConfig = new EurekaInstanceConfigBean(inetUtils);
        instanceConfig.setEnvironment(applicationContext.getEnvironment());
        // Takes the port that the running web server reports, not the configured value, so this
        // only makes sense once the server has started.
        instanceConfig.setNonSecurePort(((WebServerApplicationContext) applicationContext).getWebServer().getPort());
        // IdUtils derives the instance id from environment properties such as the application name
        // and the server port.
        instanceConfig.setInstanceId(IdUtils.getDefaultInstanceId(applicationContext.getEnvironment()));
        return instanceConfig;
    }
}
