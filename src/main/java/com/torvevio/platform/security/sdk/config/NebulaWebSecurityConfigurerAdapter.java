/*
 * Contract for applying custom web security rules to a Spring Security HttpSecurity builder.
 */
package com.torvevio.platform.security.sdk.config;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

public interface NebulaWebSecurityConfigurerAdapter {
    /**
     * 用于配置Web安全策略
     * @param http
     * @throws Exception
     */
    void configure(HttpSecurity http) throws Exception;
}
