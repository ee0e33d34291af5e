/*
 * Publishes one RestTemplate bean built from Spring Boot's RestTemplateBuilder, so any converters
 * and customizers applied to that builder carry into it.
 */
package com.torvevio.platform.solar.starter.configuration;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * 光伏云远程调用（swagger文档、zipkin链路）使用的RestTemplate
 */
@Configuration
public class SolarRestTemplateConfig {

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }
}
