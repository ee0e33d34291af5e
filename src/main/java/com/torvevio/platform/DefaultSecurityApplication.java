package com.torvevio.platform;

import com.torvevio.platform.core.configuration.PlatformCoreConfig;
import com.torvevio.platform.datasource.configuration.MultiAppConfiguration;
import com.torvevio.platform.rbac.security.starter.annotations.EnableNebulaDefaultSecurity;
import com.torvevio.platform.rbac.server.starter.configuration.RbacServerStarterAutoConfiguration;
import com.torvevio.platform.script.config.ScriptConfiguration;
import com.torvevio.platform.security.local.config.TenantRequestEventConfig;
import com.torvevio.platform.security.local.crypto.password.Aes2PasswordEncoder;
import com.torvevio.platform.security.sdk.config.SimpleSecurityProperties;
import com.torvevio.platform.user.service.local.annotations.EnableUserLocalService;
import com.torvevio.platform.venus.service.local.annotations.EnableVenusLocalService;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Import;

/**
 * Alternative start: the default v1 security (rbac.security.starter, session form login over user v1 and rbac v1) instead of
 * the program's security local (platform.security.local). Settings: profile security-default.
 * User v1 builds on core (code rules), and core on script and venus, so those come along. From security local only
 * what they need without its chain: the tenant-info listener for platform.common's AppFilter and TenantFilter beans
 * (not in this chain) and the Aes2PasswordEncoder that core's dynamic data sources take.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableVenusLocalService
@EnableUserLocalService
@EnableNebulaDefaultSecurity
@Import({MultiAppConfiguration.class, PlatformCoreConfig.class, ScriptConfiguration.class,
    RbacServerStarterAutoConfiguration.class, TenantRequestEventConfig.class, SimpleSecurityProperties.class,
    Aes2PasswordEncoder.class})
public class DefaultSecurityApplication {

  public static void main(String[] args) {
    new SpringApplicationBuilder(DefaultSecurityApplication.class).profiles("security-default").run(args);
  }
}
