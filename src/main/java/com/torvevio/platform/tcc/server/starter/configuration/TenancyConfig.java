/*
 * Creates the tenancy consumer and producer beans and builds the TenancyContextHolder from that
 * consumer plus every Observer bean the context provides.
 */
package com.torvevio.platform.tcc.server.starter.configuration;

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

/**
 * 租户相关的配置
 */
@Configuration
public class TenancyConfig {
    /**
     * Field-injected with the TenancyConsumer bean declared below in this same class, so the
     * holder is built around that same consumer instance.
     */
    @Autowired
    private TenancyConsumer consumer;
    
    @Bean
    public TenancyContextHolder getTenancyContextHolder(List<Observer> observers){
        TenancyContextHolderBuilder build = TenancyContextHolderBuilder.getNewInstance();
        build.setConsumer(consumer);
        // Observers are attached only when at least one Observer bean is supplied; for null or
        // empty input the builder's observers are left untouched.
        if(observers!=null && !observers.isEmpty()){
            build.setConsumerObservers(observers.toArray(new Observer[]{}));
        }
        return build.build();
    }
    
    @Bean
    public TenancyConsumer getTenancyConsumer(){
        return new TenancyConsumer();
    }
    
    @Bean
    public TenancyProducer getTenancyProducer(){
        return new SimpleTenancyProducer();
    }
}
