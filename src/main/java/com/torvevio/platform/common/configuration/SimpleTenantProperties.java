/*
 * Binds the nebula.tenant.* settings into a mutable holder whose fields start with defaults, so an
 * unset property leaves both codes as "default" and the include flag false.
 */
package com.torvevio.platform.common.configuration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 租户与应用编码的默认配置
 */
@ConfigurationProperties(prefix = "nebula.tenant")
public class SimpleTenantProperties {

    /**
     * 默认应用编码，即主数据源对应的应用编码
     */
    private String defaultAppCode = "default";

    /**
     * 默认租户编码
     */
    private String defaultTenantCode = "default";

    /**
     * 按应用编码初始化环境时，是否也包含默认应用编码
     */
    private Boolean includeDefaultAppcode = false;

    public String getDefaultAppCode() {
        return defaultAppCode;
    }

    public void setDefaultAppCode(String defaultAppCode) {
        this.defaultAppCode = defaultAppCode;
    }

    public String getDefaultTenantCode() {
        return defaultTenantCode;
    }

    public void setDefaultTenantCode(String defaultTenantCode) {
        this.defaultTenantCode = defaultTenantCode;
    }

    /**
     * Boxed, so setIncludeDefaultAppcode(null) leaves null here, and unboxing that value in a
     * condition would throw a NullPointerException.
     */
    public Boolean getIncludeDefaultAppcode() {
        return includeDefaultAppcode;
    }

    public void setIncludeDefaultAppcode(Boolean includeDefaultAppcode) {
        this.includeDefaultAppcode = includeDefaultAppcode;
    }
}
