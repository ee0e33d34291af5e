package com.torvevio.platform;

import com.torvevio.platform.datasource.configuration.MultiAppConfiguration;
import com.torvevio.platform.rbac.okta.starter.annotations.EnableNebulaOktaSecurity;
import com.torvevio.platform.rbac.server.starter.configuration.RbacServerStarterAutoConfiguration;
import com.torvevio.platform.security.local.config.TenantRequestEventConfig;
import com.torvevio.platform.security.sdk.config.SimpleSecurityProperties;
import com.torvevio.platform.user.service.local.annotations.EnableUserLocalService;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Import;

/**
 * Alternative start: Okta OAuth2 / OpenID Connect login (028) over user v1 and rbac v1 instead of the
 * program's security local (036). Settings: profile security-okta (the issuer is the stand-in in
 * stubs/okta). 036's tenant-info listener is imported only because 006's AppFilter and TenantFilter
 * beans need one.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableUserLocalService
@EnableNebulaOktaSecurity
@Import({MultiAppConfiguration.class, RbacServerStarterAutoConfiguration.class,
    TenantRequestEventConfig.class, SimpleSecurityProperties.class})
public class OktaSecurityApplication {

  public static void main(String[] args) {
    new SpringApplicationBuilder(OktaSecurityApplication.class).profiles("security-okta").run(args);
  }
}
