package com.torvevio.platform.script.config;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * 脚本模块配置
 */
@Configuration
@EntityScan(basePackages = { "com.torvevio.platform.script.entity" })
@EnableJpaRepositories(basePackages = { "com.torvevio.platform.script.repository" })
@ComponentScan(basePackages = { "com.torvevio.platform.script" })
public class ScriptConfiguration {

}
