package com.torvevio.platform;

import com.torvevio.platform.datasource.configuration.MultiAppConfiguration;
import com.torvevio.platform.rbac.security.starter.annotations.EnableNebulaDefaultSecurity;
import com.torvevio.platform.rbac.server.starter.configuration.RbacServerStarterAutoConfiguration;
import com.torvevio.platform.security.local.config.TenantRequestEventConfig;
import com.torvevio.platform.security.sdk.config.SimpleSecurityProperties;
import com.torvevio.platform.user.service.local.annotations.EnableUserLocalService;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Import;

/**
 * Alternative start: the default v1 security (030, session form login over user v1 and rbac v1) instead of
 * the program's security local (036). Settings: profile security-default. 036's tenant-info listener is
 * imported only because 006's AppFilter and TenantFilter beans need one; this chain does not use them.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableUserLocalService
@EnableNebulaDefaultSecurity
@Import({MultiAppConfiguration.class, RbacServerStarterAutoConfiguration.class,
    TenantRequestEventConfig.class, SimpleSecurityProperties.class})
public class DefaultSecurityApplication {

  public static void main(String[] args) {
    new SpringApplicationBuilder(DefaultSecurityApplication.class).profiles("security-default").run(args);
  }
}
