/*
 * Registers the security module's tenant listener as the RequestTenantInfoEventListener, unless
 * the context already holds a bean of that type.
 */
package com.torvevio.platform.security.local.config;

import com.torvevio.platform.common.event.RequestTenantInfoEventListener;
import com.torvevio.platform.security.local.notifier.TenantRequestEventListenerForSecurity;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 *     租户请求事件监听配置
 * </p>
 */
@Configuration
public class TenantRequestEventConfig {

    /**
     * <p>
     *     租户信息事件监听接口实现类
     *     从认证用户基础信息
     *     返回租户基础信息
     * </p>
     */
    @Bean
    @ConditionalOnMissingBean
    public RequestTenantInfoEventListener getTenantRequestEventListener() {
        // Any other RequestTenantInfoEventListener bean in the context replaces this default.
        return new TenantRequestEventListenerForSecurity();
    }

}
