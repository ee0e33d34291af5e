package com.torvevio.platform;

import com.torvevio.platform.core.configuration.PlatformCoreConfig;
import com.torvevio.platform.datasource.configuration.MultiAppConfiguration;
import com.torvevio.platform.rbac.cas.starter.annotations.EnableNebulaCasSecurity;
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
 * Alternative start: CAS single sign-on (rbac.cas) over user v1 and rbac v1 instead of the program's security
 * local (platform.security.local). Settings: profile security-cas (the CAS server is the stand-in in stubs/cas).
 * User v1 builds on core (code rules), and core on script and venus, so those come along. From security local only
 * what they need without its chain: the tenant-info listener for platform.common's AppFilter and TenantFilter beans
 * (not in this chain) and the Aes2PasswordEncoder that core's dynamic data sources take.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableVenusLocalService
@EnableUserLocalService
@EnableNebulaCasSecurity
@Import({MultiAppConfiguration.class, PlatformCoreConfig.class, ScriptConfiguration.class,
    RbacServerStarterAutoConfiguration.class, TenantRequestEventConfig.class, SimpleSecurityProperties.class,
    Aes2PasswordEncoder.class})
public class CasSecurityApplication {

  public static void main(String[] args) {
    new SpringApplicationBuilder(CasSecurityApplication.class).profiles("security-cas").run(args);
  }
}
