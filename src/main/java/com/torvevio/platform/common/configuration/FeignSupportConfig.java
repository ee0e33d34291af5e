/*
 * Supplies a Feign encoder that writes form and multipart bodies itself and hands all other bodies
 * to Spring's message converters.
 */
package com.torvevio.platform.common.configuration;

import feign.codec.Encoder;
import feign.form.spring.SpringFormEncoder;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringEncoder;
import org.springframework.context.annotation.Bean;

/**
 * Feign客户端的编码配置：支持以multipart/form-data方式上传文件（MultipartFile及其数组），其他请求按Spring的消息转换器编码。
 * 只在@FeignClient的configuration中引用，不作为全局配置。
 */
public class FeignSupportConfig {

    /**
     * Held as an ObjectFactory, so the converters are resolved when the encoder needs them, not
     * when this class is built.
     */
    @Autowired
    private ObjectFactory<HttpMessageConverters> messageConverters;

    @Bean
    public Encoder feignFormEncoder() {
        // The SpringEncoder wrapped inside receives every body the form encoder does not handle.
        return new SpringFormEncoder(new SpringEncoder(this.messageConverters));
    }
}
