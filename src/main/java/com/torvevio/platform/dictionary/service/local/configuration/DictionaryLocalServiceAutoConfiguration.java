package com.torvevio.platform.dictionary.service.local.configuration;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * 字典的通用查询接口注入定义，用于获取字典的直接查询服务
 *
 */
@Configuration
@EntityScan(basePackages = {"com.torvevio.platform.dictionary.service.local.entity"})
@EnableJpaRepositories(basePackages = {"com.torvevio.platform.dictionary.service.local.repository"})
@ComponentScan(basePackages = {"com.torvevio.platform.dictionary","com.torvevio.platform.common"})
public class DictionaryLocalServiceAutoConfiguration  {
}
