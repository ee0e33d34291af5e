/*
 * Spring binds settings under nebula.task into this bean, while the application name comes from
 * spring.application.name through @Value.
 */
package com.torvevio.nebula.task.local.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 动态任务模块的配置信息（前缀nebula.task）；应用程序名默认取spring.application.name
 */
@Component("_DynamicTaskProperties")
@ConfigurationProperties(prefix = "nebula.task")
public class DynamicTaskProperties {

    /**
     * 应用程序名，动态任务、节点、主控节点都以它分组
     */
    @Value("${spring.application.name:}")
    private String applicationName;

    /**
     * 分片执行时，在注册中心查找节点所使用的服务名（可不填）
     */
    private String serviceId;

    /**
     * 是否以分片方式（由注册中心选出的节点）执行动态任务
     */
    private Boolean enableSharding = false;

    /**
     * Returns an empty string, not null, when spring.application.name is unset, because of the
     * empty default after the colon. The controller passes this value to scope task lookups.
     */
    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    /**
     * Returns a boxed Boolean that starts as false. A caller that unboxes it fails if a setter has
     * stored null.
     */
    public Boolean getEnableSharding() {
        return enableSharding;
    }

    public void setEnableSharding(Boolean enableSharding) {
        this.enableSharding = enableSharding;
    }
}
