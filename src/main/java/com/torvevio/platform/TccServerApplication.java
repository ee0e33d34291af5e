package com.torvevio.platform;

import com.torvevio.platform.datasource.configuration.MultiAppConfiguration;
import com.torvevio.platform.tcc.server.starter.annotation.EnableTccServer;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Import;

/**
 * The tcc coordinator: a program of its own beside PlatformApplication (its JVM-wide state and
 * bean names cannot share the platform's context). Settings come from tcc-server.properties.
 */
@SpringBootConfiguration
@EnableTccServer
@Import(MultiAppConfiguration.class)
public class TccServerApplication {

  public static void main(String[] args) {
    new SpringApplicationBuilder(TccServerApplication.class)
        .properties("spring.config.name=tcc-server").run(args);
  }
}
