/*
 * Supplies a Guava-backed CacheManager only when the context defines no other CacheManager bean.
 * Every cache it hands out is built from one shared builder, so all caches share the same expiry
 * and size limits.
 */
package com.torvevio.platform.formengine.starter.configuration;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cache.CacheManager;
import org.springframework.cache.guava.GuavaCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 缓存管理器
 *
 */
@Configuration
public class EcacheManagerConfig {

    @Bean
    @ConditionalOnMissingBean
    public CacheManager getCacheManager() {
    	GuavaCacheManager cacheManager = new GuavaCacheManager();
		CacheBuilder<Object,Object> cacheBuilder = CacheBuilder.newBuilder();
		//缓存写入后600秒过期
		cacheBuilder.expireAfterWrite(600, TimeUnit.SECONDS);
		// Guava starts evicting entries as a cache nears 1000, applying the cap to each cache
		// separately.
		cacheBuilder.maximumSize(1000);
		cacheManager.setAllowNullValues(false);
		// The builder is fully configured before it is handed over, so caches the manager creates
		// get both limits.
		cacheManager.setCacheBuilder(cacheBuilder);
        return cacheManager;
    }
}
