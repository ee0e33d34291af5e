/*
 * Declares AppFilter and TenantFilter as Spring beans so they can be injected elsewhere. Each is
 * paired with a FilterRegistrationBean that is switched off, because Spring Boot otherwise
 * registers every Filter bean with the servlet container on its own.
 */
package com.torvevio.platform.common.configuration;

import com.torvevio.platform.common.filters.AppFilter;
import com.torvevio.platform.common.filters.TenantFilter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 网关过滤器AppFilter/TenantFilter的声明。两者依赖RequestTenantInfoEventListener的实现，
 * 由安全模块放入其过滤器链中的指定位置，因此不再作为独立的servlet过滤器注册。
 */
@Configuration
public class TenantFilterConfig {

    @Bean
    public AppFilter appFilter() {
        return new AppFilter();
    }

    @Bean
    public TenantFilter tenantFilter() {
        return new TenantFilter();
    }

    @Bean
    public FilterRegistrationBean<AppFilter> appFilterRegistration(AppFilter appFilter) {
        FilterRegistrationBean<AppFilter> registration = new FilterRegistrationBean<>(appFilter);
        // Disabling the registration, rather than leaving it out, is what stops the bean from also
        // being added as a standalone container filter.
        registration.setEnabled(false);
        return registration;
    }

    @Bean
    public FilterRegistrationBean<TenantFilter> tenantFilterRegistration(TenantFilter tenantFilter) {
        FilterRegistrationBean<TenantFilter> registration = new FilterRegistrationBean<>(tenantFilter);
        registration.setEnabled(false);
        return registration;
    }
}
