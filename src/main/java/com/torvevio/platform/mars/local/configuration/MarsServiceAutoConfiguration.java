/*
 * Wires the mars packages into Spring: components across the whole tree, JPA entities from the
 * entity package and repositories from the repository package.
 */
package com.torvevio.platform.mars.local.configuration;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * The empty class works only through these annotations, so entities or repositories placed outside
 * the listed packages are not picked up.
 */
@Configuration
@EntityScan(basePackages = "com.torvevio.platform.mars.entity")
@EnableJpaRepositories(basePackages = "com.torvevio.platform.mars.repository")
@ComponentScan(basePackages = "com.torvevio.platform.mars")
public class MarsServiceAutoConfiguration {

}
