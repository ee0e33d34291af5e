/*
 * Starts the whole platform as one Spring Boot program. Auto-configuration and the enable
 * annotations bring in the venus, dictionary, user, kuiper, UI, solar and titan services. The
 * imported configurations add data sources, core, scripts, imports, the rbac and user server
 * starters, the local security setup, mars and the task scheduler. Two import processors are
 * registered directly, because the included component scans do not reach their packages.
 */
package com.torvevio.platform;

import com.torvevio.nebula.task.local.configuration.SchedulerAutoConfiguration;
import com.torvevio.platform.core.configuration.PlatformCoreConfig;
import com.torvevio.platform.datasource.configuration.MultiAppConfiguration;
import com.torvevio.platform.dictionary.service.local.annotations.EnableDictionaryLocalService;
import com.torvevio.platform.imports.local.config.ImportsConfiguration;
import com.torvevio.platform.kuiper.starter.annotations.EnableKuiperService;
import com.torvevio.platform.mars.local.configuration.MarsServiceAutoConfiguration;
import com.torvevio.platform.rbac.process.RoleImportProcess;
import com.torvevio.platform.rbac.server.starter.configuration.RbacServerStarterAutoConfiguration;
import com.torvevio.platform.rbac2.server.starter.config.Rbac2ServerStarterAutoConfiguration;
import com.torvevio.platform.script.config.ScriptConfiguration;
import com.torvevio.platform.security.local.config.SecurityConfigAutoConfiguration;
import com.torvevio.platform.solar.starter.annotations.EnableSolarService;
import com.torvevio.platform.titan.starter.annotations.EnableTitanService;
import com.torvevio.platform.ui.annotations.EnableNebulaUI;
import com.torvevio.platform.user.excel.process.UserImportProcess;
import com.torvevio.platform.user.service.local.annotations.EnableUserLocalService;
import com.torvevio.platform.user2.config.UserServerStarterAutoConfiguration;
import com.torvevio.platform.venus.service.local.annotations.EnableVenusLocalService;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * The platform program: every part that can share one context, joined through its own enable
 * annotations and configurations.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableVenusLocalService
@EnableDictionaryLocalService
@EnableUserLocalService
@EnableKuiperService
@EnableNebulaUI
@EnableSolarService
@EnableTitanService
@Import({
    // Each entry is imported as a configuration class in its own right, so removing an entry drops
    // that part from the context.
    MultiAppConfiguration.class,
    PlatformCoreConfig.class,
    ScriptConfiguration.class,
    ImportsConfiguration.class,
    RbacServerStarterAutoConfiguration.class,
    UserServerStarterAutoConfiguration.class,
    Rbac2ServerStarterAutoConfiguration.class,
    SecurityConfigAutoConfiguration.class,
    MarsServiceAutoConfiguration.class,
    SchedulerAutoConfiguration.class,
    // the import-box plug-ins of rbac (rbac.process) and user (user.excel); no part scans their packages
    RoleImportProcess.class,
    UserImportProcess.class,
})
public class PlatformApplication {

  // Calls SpringApplication.run with no profile or configuration name set, so Spring Boot's
  // default settings and profiles apply.
  public static void main(String[] args) {
    SpringApplication.run(PlatformApplication.class, args);
  }
}
