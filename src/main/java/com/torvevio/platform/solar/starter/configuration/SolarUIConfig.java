/*
 * Maps URL paths under /solar to static UI files packaged on the classpath under META-INF/solar,
 * so a browser can load the front-end's scripts, styles, fonts, images and themes straight from
 * the jar. Spring MVC calls addResourceHandlers once while building its handler mappings, and
 * every registration here uses the same settings: a public thirty-minute Cache-Control header and
 * a resource chain that tries pre-compressed variants first. The nested patterns all point at
 * subfolders of the same root, so the choice of handler never changes which file is served.
 */
package com.torvevio.platform.solar.starter.configuration;

import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.springframework.web.servlet.resource.EncodedResourceResolver;

/**
 * 光伏云UI静态资源映射<br/>
 * 主要映射UI资源地址
 */
@Configuration
public class SolarUIConfig implements WebMvcConfigurer {
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        //node_modules相关资源
        registry.addResourceHandler("/solar/**")
                .addResourceLocations("classpath:/META-INF/solar/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());

        //node_modules相关资源 js包
        registry.addResourceHandler("/solar/js/**")
                .addResourceLocations("classpath:/META-INF/solar/js/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());

        //node_modules相关资源 静态资源包
        registry.addResourceHandler("/solar/src/assert/**")
                .addResourceLocations("classpath:/META-INF/solar/src/assert/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());
        // 字体库的相关资源
        registry.addResourceHandler("/solar/src/assert/fonts/**")
                .addResourceLocations("classpath:/META-INF/solar/src/assert/fonts/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());
        // 图片资源包
        registry.addResourceHandler("/solar/src/assert/image/**")
                .addResourceLocations("classpath:/META-INF/solar/src/assert/image/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());
        // 图标图片包
        registry.addResourceHandler("/solar/src/assert/image/chart/**")
                .addResourceLocations("classpath:/META-INF/solar/src/assert/image/chart/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());
        registry.addResourceHandler("/solar/src/assert/image/login/**")
                .addResourceLocations("classpath:/META-INF/solar/src/assert/image/login/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());

        //node_modules相关资源js包
        registry.addResourceHandler("/solar/static/**")
                .addResourceLocations("classpath:/META-INF/solar/static/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());

        //node_modules相关资源js包
        registry.addResourceHandler("/solar/static/js/**")
                .addResourceLocations("classpath:/META-INF/solar/static/js/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());

        //node_modules相关资源js包
        registry.addResourceHandler("/solar/static/js/async/**")
                .addResourceLocations("classpath:/META-INF/solar/static/js/async/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());
        //node_modules相关资源js包 代码编辑器包
        registry.addResourceHandler("/solar/static/js/monaco-editor/**")
                .addResourceLocations("classpath:/META-INF/solar/static/js/monaco-editor/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());
        //node_modules相关资源 less包
        registry.addResourceHandler("/solar/less/**")
                .addResourceLocations("classpath:/META-INF/solar/less/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());

        //node_modules相关资源 移动端包
        registry.addResourceHandler("/solar/mobile/**")
                .addResourceLocations("classpath:/META-INF/solar/mobile/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());
        //node_modules相关资源 皮肤模板包
        registry.addResourceHandler("/solar/skintemplate/**")
                .addResourceLocations("classpath:/META-INF/solar/skintemplate/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());
        //node_modules相关资源 主题包
        registry.addResourceHandler("/solar/theme/**")
                .addResourceLocations("classpath:/META-INF/solar/theme/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());
        //node_modules相关资源 css包
        registry.addResourceHandler("/solar/theme/styles/**")
                .addResourceLocations("classpath:/META-INF/solar/theme/styles/")
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800).resourceChain(false).addResolver(new EncodedResourceResolver());
    }
}
