/*
 * Registers the default elector, a Redisson-backed one built on the context's RedissonClient.
 * Because of @ConditionalOnMissingBean, any other AbstractElector bean registered in the context
 * takes its place.
 */
package com.torvevio.platform.tcc.server.starter.configuration;

import com.torvevio.platform.tcc.server.elect.AbstractElector;
import com.torvevio.platform.tcc.server.elect.RedissonElector;

import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 选取配置
 */
@Configuration
public class ElectorConfig {
    /**
     * 默认<code>Redisson</code>的选取器，我们可以通过组件扫描配置，
     * 将其他连接方式的选取器配置进来，配置的时候需要注意此注解
     * 
     * @param redissonClient
     *            当然，我们需要redisson的客户端
     * 
     * @see ConditionalOnMissingBean
     * 
     * 
     * @return 将选取器组件作用返回
     */
    @Bean
    @ConditionalOnMissingBean
    public AbstractElector getElector(RedissonClient redissonClient){
        // The elector works through the injected RedissonClient bean, so its Redis connection
        // settings come from wherever that client is configured.
        return new RedissonElector(redissonClient);
    }
}
