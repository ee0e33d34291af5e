/*
 * Serves the UI's static files from the classpath under every URL path, caching them publicly for
 * 30 minutes and preferring pre-compressed copies. Spring MVC calls addResourceHandlers once while
 * it builds its handler mappings.
 */
package com.torvevio.platform.ui.configuration;

import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.EncodedResourceResolver;

/**
 * Nebula UI静态资源映射：UI的全部资源（含less、mobile、static等子目录）都在classpath:/META-INF/nebula/下，
 * 一个"/**"映射即可覆盖它们
 */
@Configuration
public class NebulaUIConfig implements WebMvcConfigurer {

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // 30分钟的缓存；客户端接受压缩时，优先返回同名的预压缩文件（.gz/.br）
        registry.addResourceHandler("/**")
                .addResourceLocations("classpath:/META-INF/nebula/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800)
                .resourceChain(true)
                .addResolver(new EncodedResourceResolver());
    }
}
