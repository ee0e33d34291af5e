/*
 * Builds the tenancy context holder from the TenancyConsumer bean and any Observer beans, and
 * declares the default consumer and producer beans.
 */
package com.torvevio.platform.tcc.client.starter.configuration;

import com.torvevio.platform.tcc.common.tenancy.SimpleTenancyProducer;
import com.torvevio.platform.tcc.common.tenancy.TenancyConsumer;
import com.torvevio.platform.tcc.common.tenancy.TenancyContextHolder;
import com.torvevio.platform.tcc.common.tenancy.TenancyContextHolderBuilder;
import com.torvevio.platform.tcc.common.tenancy.TenancyProducer;

import java.util.List;
import java.util.Observer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TenancyConfig {

  /**
   * Filled with the TenancyConsumer bean that getTenancyConsumer below declares, so the holder and
   * this field share that instance.
   */
  @Autowired
  private TenancyConsumer consumer;

  @Bean
  public TenancyContextHolder getTenancyContextHolder(List<Observer> observers) {
    TenancyContextHolderBuilder build = TenancyContextHolderBuilder.getNewInstance();
    build.setConsumer(consumer);
    // Observers are set on the builder only when at least one Observer was injected; otherwise the
    // builder is built without them.
    if (observers != null && !observers.isEmpty()) {
      build.setConsumerObservers(observers.toArray(new Observer[]{}));
    }
    return build.build();
  }

  @Bean
  public TenancyConsumer getTenancyConsumer() {
    return new TenancyConsumer();
  }

  @Bean
  public TenancyProducer getTenancyProducer() {
    return new SimpleTenancyProducer();
  }
}
