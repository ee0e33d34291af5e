/*
 * Enables Feign clients by scanning the service.feign package, and component-scans the venus and
 * common packages, which registers the @Component fallback classes the clients name.
 */
package com.torvevio.platform.venus.service.feign.configuration;

import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableFeignClients(
        basePackages = {
                "com.torvevio.platform.venus.service.feign"
        }
)
@ComponentScan(basePackages = {
        "com.torvevio.platform.venus",
        "com.torvevio.platform.common"
})
public class VenusFeignServiceAutoConfiguration {
}
