/*
 * Declares the RedisTemplate bean named nebula_dynamicTaskRedisTemplate, built on the
 * application's connection factory with UTF-8 string serializers for keys and hash keys.
 */
package com.torvevio.nebula.task.local.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * 分片节点登记（DynamicTaskShardingServiceImpl）使用的RedisTemplate：key与hash key为字符串，
 * 这样按名称模式（applicationName:REDIS_KEY_DYNAMICTASK_SHARDING:*）查找key才能匹配
 */
@Configuration
public class DynamicTaskRedisConfiguration {

    @Bean(name = "nebula_dynamicTaskRedisTemplate")
    public RedisTemplate<String, Object> getDynamicTaskRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // Values and hash values get no serializer here, so RedisTemplate falls back to JDK
        // serialization when Spring calls afterPropertiesSet on the bean. Stored objects must
        // therefore be Serializable.
        redisTemplate.setKeySerializer(StringRedisSerializer.UTF_8);
        redisTemplate.setHashKeySerializer(StringRedisSerializer.UTF_8);
        return redisTemplate;
    }
}
