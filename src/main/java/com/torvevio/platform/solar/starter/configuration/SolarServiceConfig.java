package com.torvevio.platform.solar.starter.configuration;

import com.torvevio.platform.core.configuration.PlatformCoreConfig;
import com.github.xiaoymin.swaggerbootstrapui.annotations.EnableSwaggerBootstrapUI;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.elasticsearch.repository.config.EnableElasticsearchRepositories;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * 光伏云集成开发规范<br/>
 * 光伏云的SaaS化集成开发必须使用的注入标记
 */
@Configuration
@EnableAutoConfiguration
@ComponentScan(basePackages = { "com.torvevio.platform.solar", "com.torvevio.platform.core" })
@EnableSwagger2
@EnableSwaggerBootstrapUI
@EnableElasticsearchRepositories(basePackages = "com.torvevio.platform.solar.starter.elasticsearch.repository")
@EnableJpaRepositories(basePackages = "com.torvevio.platform.solar.starter.repository")
@EntityScan(basePackages = "com.torvevio.platform.solar.starter.entity")
@Import({ PlatformCoreConfig.class, SolarUIConfig.class })
public class SolarServiceConfig {
}
