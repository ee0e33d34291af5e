/*
 * Switches on the Feign clients of this package. It also scans the dictionary and common packages,
 * so components such as the fallbacks and the service implementations become beans.
 */
package com.torvevio.platform.dictionary.service.feign.configuration;

import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableFeignClients(basePackages = {"com.torvevio.platform.dictionary.service.feign"})
@ComponentScan(basePackages = {
    "com.torvevio.platform.dictionary",
    "com.torvevio.platform.common"
})
public class DictionaryFeignServiceAutoConfiguration {
}
