package com.torvevio.platform;

import com.torvevio.platform.common.configuration.PlatformCommonConfig;
import com.torvevio.platform.datasource.configuration.MultiAppConfiguration;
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
@Import({MultiAppConfiguration.class, PlatformCommonConfig.class})
public class PlatformApplication {

  public static void main(String[] args) {
    SpringApplication.run(PlatformApplication.class, args);
  }
}
