/*
 * Serves the UI's static assets from classpath:/META-INF/nebula through Spring MVC. Each URL
 * pattern gets a 30-minute public cache and a cached resource chain that can serve gzipped files.
 * The enabling annotation imports this configuration, which also scans the ui package for
 * components. Each pattern is registered twice, once under /default and once at the root, before
 * the superclass hook runs.
 */
package com.torvevio.platform.formengine.ui.configuration;

import java.util.concurrent.TimeUnit;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.CacheControl;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.resource.GzipResourceResolver;

@Configuration
@EnableAutoConfiguration
@ComponentScan(basePackages = "com.torvevio.platform.formengine.ui")
public class KuiperUIConfig extends WebMvcConfigurerAdapter {


    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        doRegistry(registry, "/default/**", "classpath:/META-INF/nebula/");
        doRegistry(registry, "/default/less/**", "classpath:/META-INF/nebula/less/");
        doRegistry(registry, "/default/mobile/**", "classpath:/META-INF/nebula/mobile/");
        doRegistry(registry, "/default/skintemplate/**", "classpath:/META-INF/nebula/skintemplate/");
        doRegistry(registry, "/default/static/**", "classpath:/META-INF/nebula/static/");
        doRegistry(registry, "/default/static/js/**", "classpath:/META-INF/nebula/static/js/");
        doRegistry(registry, "/default/static/js/async/**", "classpath:/META-INF/nebula/static/js/async/");
        doRegistry(registry, "/default/static/js/monaco-editor/**", "classpath:/META-INF/nebula/static/js/monaco-editor/");
        // Root catch-all: /index.html resolves to classpath:/META-INF/nebula/index.html.
        doRegistry(registry, "/**", "classpath:/META-INF/nebula/");
        doRegistry(registry, "/less/**", "classpath:/META-INF/nebula/less/");
        doRegistry(registry, "/mobile/**", "classpath:/META-INF/nebula/mobile/");
        doRegistry(registry, "/skintemplate/**", "classpath:/META-INF/nebula/skintemplate/");
        doRegistry(registry, "/static/**", "classpath:/META-INF/nebula/static/");
        doRegistry(registry, "/static/js/**", "classpath:/META-INF/nebula/static/js/");
        doRegistry(registry, "/static/js/async/**", "classpath:/META-INF/nebula/static/js/async/");
        doRegistry(registry, "/static/js/monaco-editor/**", "classpath:/META-INF/nebula/static/js/monaco-editor/");
        super.addResourceHandlers(registry);
    }


    /**
     * Applies the same caching to every registration. The header max-age and the 1800-second cache
     * period both come to 30 minutes. resourceChain(true) caches resolved lookups, and the gzip
     * resolver serves a .gz sibling to clients that accept gzip.
     */
    private void doRegistry(ResourceHandlerRegistry registry, String resourceHandler, String resourceLocations) {
        registry.addResourceHandler(resourceHandler)
                .addResourceLocations(resourceLocations)
                .setCacheControl(CacheControl.maxAge(30, TimeUnit.MINUTES).cachePublic())
                .setCachePeriod(1800)
                .resourceChain(true)
                .addResolver(new GzipResourceResolver());
    }
}
