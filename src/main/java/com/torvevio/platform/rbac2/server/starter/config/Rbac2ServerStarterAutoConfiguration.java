/*
 * Wires the rbac2 server side into a Spring application. It points JPA entity and repository
 * scanning at the starter's entity and repository packages, scans the whole starter package for
 * components and binds RbacCustomProperties. It then registers default implementations of the
 * role, competence, button and cache services plus the security listener. Each bean method is
 * guarded by ConditionalOnMissingBean, so an application that defines its own bean of the returned
 * type gets that bean instead of the default.
 */
package com.torvevio.platform.rbac2.server.starter.config;

import com.torvevio.platform.rbac2.sdk.config.RbacCustomProperties;
import com.torvevio.platform.rbac2.sdk.service.ButtonVoService;
import com.torvevio.platform.rbac2.sdk.service.CompetenceVoService;
import com.torvevio.platform.rbac2.sdk.service.RoleVoCacheService;
import com.torvevio.platform.rbac2.sdk.service.RoleVoService;
import com.torvevio.platform.rbac2.server.starter.service.CompetenceService;
import com.torvevio.platform.rbac2.server.starter.service.RoleService;
import com.torvevio.platform.rbac2.server.starter.service.internal.ButtonVoServiceImpl;
import com.torvevio.platform.rbac2.server.starter.service.internal.CompetenceServiceImpl;
import com.torvevio.platform.rbac2.server.starter.service.internal.CompetenceVoServiceImpl;
import com.torvevio.platform.rbac2.server.starter.service.internal.RoleServiceImpl;
import com.torvevio.platform.rbac2.server.starter.service.internal.RoleVoCacheServiceImpl;
import com.torvevio.platform.rbac2.server.starter.service.internal.RoleVoServiceImpl;
import com.torvevio.platform.rbac2.server.starter.service.notifier.AuthenticationRbacEventListenerImpl;
import com.torvevio.platform.security.sdk.event.AuthenticationRbacEventListener;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * rbac2（租户维度的角色、功能、按钮）服务端配置
 */
@Configuration
@EntityScan(basePackages = {"com.torvevio.platform.rbac2.server.starter.entity"})
@EnableJpaRepositories(basePackages = {"com.torvevio.platform.rbac2.server.starter.repository"})
@ComponentScan(basePackages = {"com.torvevio.platform.rbac2.server.starter"})
@EnableConfigurationProperties(RbacCustomProperties.class)
public class Rbac2ServerStarterAutoConfiguration {

    // The explicit name, not the method name, is the bean name other code can look up. The
    // missing-bean check uses the declared return type RoleService.
    @Bean(name = "Rbac2RoleService")
    @ConditionalOnMissingBean
    public RoleService getRoleService() {
        return new RoleServiceImpl();
    }

    @Bean(name = "Rbac2CompetenceService")
    @ConditionalOnMissingBean
    public CompetenceService getCompetenceService() {
        return new CompetenceServiceImpl();
    }

    @Bean(name = "RoleVoService")
    @ConditionalOnMissingBean
    public RoleVoService getRoleVoService() {
        return new RoleVoServiceImpl();
    }

    // The default cache service is created with new, so any injection it needs comes from Spring
    // processing the returned object as a bean.
    @Bean(name = "RoleVoCacheService")
    @ConditionalOnMissingBean
    public RoleVoCacheService getRoleVoCacheService() {
        return new RoleVoCacheServiceImpl();
    }

    @Bean(name = "CompetenceVoService")
    @ConditionalOnMissingBean
    public CompetenceVoService getCompetenceVoService() {
        return new CompetenceVoServiceImpl();
    }

    @Bean(name = "ButtonVoService")
    @ConditionalOnMissingBean
    public ButtonVoService getButtonVoService() {
        return new ButtonVoServiceImpl();
    }

    /**
     * 安全组件（security local）按照功能授权的角色进行URL权限判定时使用的角色来源
     */
    @Bean(name = "AuthenticationRbacEventListener")
    @ConditionalOnMissingBean
    public AuthenticationRbacEventListener getAuthenticationRbacEventListener() {
        // Declared with the AuthenticationRbacEventListener interface type, so the condition skips
        // this default whenever a listener of that type already exists.
        return new AuthenticationRbacEventListenerImpl();
    }
}
