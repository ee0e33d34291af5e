/*
 * Registers a BeanPostProcessor that runs after any WebMvcRequestHandlerProvider bean is
 * initialised. It reads the provider's private handlerMappings list through reflection and keeps
 * only the mappings that have no PathPatternParser. The list is changed in place, so the provider
 * works from the filtered list from then on.
 */
package com.torvevio.platform.solar.starter.configuration;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.servlet.mvc.method.RequestMappingInfoHandlerMapping;

import springfox.documentation.spring.web.plugins.WebMvcRequestHandlerProvider;

/**
 * 光伏云开启的swagger（springfox 2.9）只认识按路径模式匹配的请求映射：把按PathPatternParser匹配的映射
 * （actuator端点）从swagger的请求处理来源中去掉，否则swagger文档构建时空指针
 */
@Configuration
public class SolarSwaggerHandlerMappingConfig {

    @Bean
    public static BeanPostProcessor solarSwaggerHandlerMappingPostProcessor() {
        return new BeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
                if (bean instanceof WebMvcRequestHandlerProvider) {
                    List<RequestMappingInfoHandlerMapping> mappings = handlerMappings(bean);
                    List<RequestMappingInfoHandlerMapping> patternMappings = mappings.stream()
                            .filter(mapping -> mapping.getPatternParser() == null).collect(Collectors.toList());
                    // Clearing and refilling the same list object is what changes the provider,
                    // because the provider still holds that list.
                    mappings.clear();
                    mappings.addAll(patternMappings);
                }
                return bean;
            }

            @SuppressWarnings("unchecked")
            private List<RequestMappingInfoHandlerMapping> handlerMappings(Object bean) {
                // Requires a field named handlerMappings on the provider's class or its
                // superclasses; if there is none, findField returns null and the next call fails.
                Field field = ReflectionUtils.findField(bean.getClass(), "handlerMappings");
                ReflectionUtils.makeAccessible(field);
                return (List<RequestMappingInfoHandlerMapping>) ReflectionUtils.getField(field, bean);
            }
        };
    }
}
