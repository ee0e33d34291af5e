/*
 * Registers the user subsystem with Spring. It points JPA entity and repository scanning at the
 * user2 entity and repository packages and component-scans the whole user2 package. It also
 * supplies default beans for four VO service interfaces and two security event listener
 * interfaces. Each bean method is guarded by @ConditionalOnMissingBean, so an application that
 * already defines a bean of that interface type keeps its own bean and the default here is
 * skipped.
 */
package com.torvevio.platform.user2.config;

import com.torvevio.platform.security.sdk.event.AuthenticatedEventListener;
import com.torvevio.platform.security.sdk.event.AuthenticationUserEventListener;
import com.torvevio.platform.user2.sdk.service.organization.OrganizationVoService;
import com.torvevio.platform.user2.sdk.service.position.PositionVoService;
import com.torvevio.platform.user2.sdk.service.region.AdministrativeRegionVoService;
import com.torvevio.platform.user2.sdk.service.user.UserVoService;
import com.torvevio.platform.user2.service.internal.AdministrativeRegionVoServiceImpl;
import com.torvevio.platform.user2.service.internal.OrganizationVoServiceImpl;
import com.torvevio.platform.user2.service.internal.PositionVoServiceImpl;
import com.torvevio.platform.user2.service.internal.UserVoServiceImpl;
import com.torvevio.platform.user2.service.notifier.AuthenticatedEventListenerImpl;
import com.torvevio.platform.user2.service.notifier.AuthenticationUserEventListenerImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * UserStarterAutoConfig
 *
 */
@Configuration
@EntityScan(basePackages = {"com.torvevio.platform.user2.entity"})
@EnableJpaRepositories(basePackages = {"com.torvevio.platform.user2.repository"})
@ComponentScan(basePackages = {"com.torvevio.platform.user2"})
public class UserServerStarterAutoConfiguration {

    /**
     * @return UserVoService
     */
    @Bean(name = "UserVoService")
    @ConditionalOnMissingBean
    public UserVoService getUserVoService() {
        // The condition is checked against the return type UserVoService, so any other registered
        // UserVoService replaces this instance. The explicit name lets it be looked up as
        // "UserVoService".
        return new UserVoServiceImpl();
    }

    /**
     * @return PositionVoService
     */
    @Bean(name = "PositionVoService")
    @ConditionalOnMissingBean
    public PositionVoService getPositionVoService() {
        // Registered under the explicit name "PositionVoService" and skipped when another
        // PositionVoService bean exists.
        return new PositionVoServiceImpl();
    }

    /**
     * @return OrganizationVoService
     */
    @Bean(name = "OrganizationVoService")
    @ConditionalOnMissingBean
    public OrganizationVoService getOrganizationVoService() {
        // Registered under the explicit name "OrganizationVoService" and skipped when another
        // OrganizationVoService bean exists.
        return new OrganizationVoServiceImpl();
    }

    /**
     * @return AdministrativeRegionVoService
     */
    @Bean(name = "AdministrativeRegionVoService")
    @ConditionalOnMissingBean
    public AdministrativeRegionVoService getAdministrativeRegionVoService() {
        // Registered under the explicit name "AdministrativeRegionVoService" and skipped when
        // another bean of that type exists.
        return new AdministrativeRegionVoServiceImpl();
    }

    /**
     * @return AuthenticatedEventListener
     */
    @Bean
    @ConditionalOnMissingBean
    public AuthenticatedEventListener getAuthenticatedEventListener() {
        // No name is given, so Spring uses the method name getAuthenticatedEventListener as the
        // bean name.
        return new AuthenticatedEventListenerImpl();
    }

    /**
     * @return AuthenticationUserEventListener
     */
    @Bean
    @ConditionalOnMissingBean
    public AuthenticationUserEventListener getAuthenticationUserEventListener() {
        // No name is given here either, so the bean is named getAuthenticationUserEventListener
        // after its method.
        return new AuthenticationUserEventListenerImpl();
    }

}
