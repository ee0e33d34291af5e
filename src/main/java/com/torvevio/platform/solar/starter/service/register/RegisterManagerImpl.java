/*
 * Builds, rebuilds and removes discovery clients for stored registry centres while the application
 * runs, keeping each one as a singleton in the Spring bean factory. init loads every stored entity
 * and passes each to buildRegister. buildRegister checks the host and port text, picks a Consul or
 * Eureka builder by register type, and registers the result as the entity name plus
 * "-discover-client". destory finds beans by that suffix and by "-registration" to deregister or
 * shut them down before removing them, so these name suffixes must stay the same in every method.
 * For Eureka, comma-separated host and port lists become one comma-joined defaultZone URL list.
 */
package com.torvevio.platform.solar.starter.service.register;

import com.torvevio.platform.solar.starter.common.enums.RegisterTypeEnum;
import com.torvevio.platform.solar.starter.configuration.consul.ConsulAutoServiceRegistration;
import com.torvevio.platform.solar.starter.configuration.consul.ConsulDiscoveryClientConfiguration;
import com.torvevio.platform.solar.starter.configuration.eureka.CustomEurekaDiscoveryClient;
import com.torvevio.platform.solar.starter.configuration.eureka.EurekaDiscoveryClientConfiguration;
import com.torvevio.platform.solar.starter.entity.RegisterEntity;
import com.torvevio.platform.solar.starter.repository.RegisterRepository;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.consul.ConsulProperties;
import org.springframework.cloud.netflix.eureka.EurekaClientConfigBean;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * <p>Title: RegisterManagerImpl.java </p>
 * <p>注册中心管理类</p>
 */
@Component("RegisterManagerImpl")
public class RegisterManagerImpl implements RegisterManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegisterManagerImpl.class);

    /**
     * Shared message for the null-entity check at the start of all three entity methods.
     */
    private static final String REGISTER_IS_NULL = "注册中心不能为空！！！";

    @Autowired
    private RegisterRepository registerRepository;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Runs in a new transaction of its own; an exception from any buildRegister call ends the
     * loop, so entities after the failing one are not built.
     */
    @Override
    @Transactional(Transactional.TxType.REQUIRES_NEW)
    public void init() {
        List<RegisterEntity> registers = this.registerRepository.findAll();
        if (CollectionUtils.isEmpty(registers)) {
            return;
        }
        for (RegisterEntity register : registers) {
            this.buildRegister(register);
        }
    }

    @Override
    public void buildRegister(RegisterEntity register) {
        Validate.notNull(register, REGISTER_IS_NULL);
        // Allows only letters, digits, dots and commas, so "a.example,b.example" passes but a
        // scheme, slash or colon fails.
        Validate.matchesPattern(register.getRegisterUrl(), "^[a-z0-9A-Z.,]+$", "注册中心地址不合法");
        // Digits and commas only, for example "8761" or "8761,8762", matched by position against
        // the host list.
        Validate.matchesPattern(register.getRegisterPort(), "^[0-9,]+$", "端口不合法");
        DiscoveryClient discoveryClient;
        if (register.getRegisterType().equals(RegisterTypeEnum.CONSUL.getType())) {
            discoveryClient = buildConsulClient(register);
        } else if (register.getRegisterType().equals(RegisterTypeEnum.EUREKA.getType())) {
            discoveryClient = buildEurekaClient(register);
        }else {
            throw new UnsupportedOperationException(String.format("不支持的注册中心类型：%d", register.getRegisterType()));
        }
        Validate.notNull(discoveryClient, "构建发现客户端失败，请检查配置！！", new Object[0]);

        // The cast requires the context's factory to be a DefaultListableBeanFactory, which
        // provides registerSingleton and destroySingleton.
        DefaultListableBeanFactory beanFactory =
                (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
        // For example "orders" gives "orders-discover-client"; Spring's registerSingleton refuses
        // a name already in use, so the same entity cannot be built twice without destory in
        // between.
        String beanName = StringUtils.join(new String[]{register.getName(), "-discover-client"});
        beanFactory.registerSingleton(beanName, discoveryClient);
    }

    @Override
    public void rebuildRegister(RegisterEntity register) {
        Validate.notNull(register, REGISTER_IS_NULL);
        // Only Consul entities can be rebuilt; any other type throws before anything is destroyed.
        if (!register.getRegisterType().equals(RegisterTypeEnum.CONSUL.getType())) {
            throw new UnsupportedOperationException(String.format("不支持的注册中心类型：%d", register.getRegisterType()));
        }
        //注销后再创建
        this.destory(register);
        // Destroy comes first because buildRegister cannot register a bean name that already
        // exists.
        this.buildRegister(register);
    }

    @Override
    public void destory(RegisterEntity register) {
        Validate.notNull(register, REGISTER_IS_NULL);
        DefaultListableBeanFactory beanFactory =
                (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();

        // A BeansException, such as a bean that was never built, is only logged; if it happens
        // during a lookup, the destroySingleton calls below are skipped.
        try {
            // The Eureka builder gives this same name to its configuration, so the two methods
            // must agree on it.
            String registrationName = StringUtils.join(new String[]{register.getName(), "-registration"});
            if (register.getRegisterType().equals(RegisterTypeEnum.CONSUL.getType())) {
                ConsulAutoServiceRegistration registration =
                        (ConsulAutoServiceRegistration) beanFactory.getBean(registrationName);
                registration.deregister();
            } else if (register.getRegisterType().equals(RegisterTypeEnum.EUREKA.getType())) {
                // The Eureka client is shut down before its singleton is removed.
                CustomEurekaDiscoveryClient eurekaDiscoveryClient = (CustomEurekaDiscoveryClient) applicationContext.getBean(StringUtils.join(new String[]{register.getName(), "-discover-client"}));
                eurekaDiscoveryClient.getEurekaClient().shutdown();
            }

            String beanName = StringUtils.join(new String[]{register.getName(), "-discover-client"});

            beanFactory.destroySingleton(registrationName);
            beanFactory.destroySingleton(beanName);
        } catch (BeansException e) {
            LOGGER.warn(e.getMessage());
        }
    }
    /**
     * The port is parsed as one integer, so a comma list such as "8500,8501" passes validation but
     * throws NumberFormatException here.
     */
    private DiscoveryClient buildConsulClient(RegisterEntity register) {
        ConsulProperties consulProperties = new ConsulProperties();
        consulProperties.setHost(register.getRegisterUrl());
        consulProperties.setPort(Integer.parseInt(register.getRegisterPort()));

        ConsulDiscoveryClientConfiguration clientConfiguration = new ConsulDiscoveryClientConfiguration(consulProperties, this.applicationContext, register);
        return clientConfiguration.consulDiscoveryClient();
    }

    private DiscoveryClient buildEurekaClient(RegisterEntity register) {
        EurekaClientConfigBean eurekaClientConfigBean = this.initClientConfig(register);
        EurekaDiscoveryClientConfiguration configuration = new EurekaDiscoveryClientConfiguration(eurekaClientConfigBean, applicationContext, StringUtils.join(new String[]{register.getName(), "-registration"}));
        return configuration.consulDiscoveryClient();
    }

    private EurekaClientConfigBean initClientConfig(RegisterEntity register) {
        EurekaClientConfigBean eurekaClientConfig = new EurekaClientConfigBean();
        String defaultZoneUrl = this.getUrl(register);
        Map<String, String> serviceUrl = new HashMap<>();
        // The whole comma-joined URL list from getUrl is stored under the single "defaultZone"
        // key.
        serviceUrl.put("defaultZone", defaultZoneUrl);
        eurekaClientConfig.setServiceUrl(serviceUrl);
        return eurekaClientConfig;
    }

    private String getUrl(RegisterEntity register) {
        // A comma means several hosts; hosts and ports are paired by index.
        if (StringUtils.containsAny(register.getRegisterUrl(), ",")) {
            String[] urls = register.getRegisterUrl().split(",");
            String[] ports = register.getRegisterPort().split(",");

            // For example "a,b" with "8761" has two hosts and one port, so it throws.
            if (urls.length != ports.length) {
                throw new IllegalArgumentException("注册中心地址和端口不匹配");
            }

            List<String> urlList = new ArrayList<>();
            for (int index = 0; index < urls.length; index++) {
                urlList.add(this.bindUrl(urls[index], ports[index], register.getUsername(), register.getSecret()));
            }
            return StringUtils.join(urlList, ",");
        }

        return this.bindUrl(register.getRegisterUrl(), register.getRegisterPort(), register.getUsername(), register.getSecret());
    }

    private String bindUrl(String host, String port, String username, String password) {
        String url;
        // Credentials go into the URL only when both username and password are non-blank;
        // otherwise both are left out.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            url = "http://" + encodeCredential(username) + ":" + encodeCredential(password) + "@" + host + ":" + port + "/eureka/";
        } else {
            url = "http://" + host + ":" + port + "/eureka/";
        }
        return url;
    }

    private static String encodeCredential(String value) {
        try {
            // URLEncoder uses form encoding, which turns a space into "+", so that is replaced
            // with "%20"; ":" and "@" become %3A and %40, so the user-info part can still be
            // parsed.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so in practice this is never reached.
            throw new IllegalStateException(e);
        }
    }
}
