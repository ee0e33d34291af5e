package com.torvevio.platform.venus.service.local.configuration;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.elasticsearch.repository.config.EnableElasticsearchRepositories;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * 用于开启本地服务的配置类
 */
@Configuration
@EntityScan(
    basePackages = {
        "com.torvevio.platform.venus.service.local.entity"
    }
)
@EnableJpaRepositories(
    basePackages = {
        "com.torvevio.platform.venus.service.local.repository"
    }
)
@ComponentScan(
    basePackages = {
        "com.torvevio.platform.venus",
        "com.torvevio.platform.common"
    }
)
@EnableElasticsearchRepositories(
    basePackages = {
        "com.torvevio.platform.venus.service.local.elasticsearch.repository"
    }
)
public class VenusLocalServiceAutoConfiguration {
}
