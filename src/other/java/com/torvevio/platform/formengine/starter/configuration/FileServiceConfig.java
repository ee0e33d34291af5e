/*
 * Provides FormEngineFileServiceSimpleImpl as the FormEngineFileService bean only when no bean of
 * that type already exists, so an application can replace it by declaring its own.
 */
package com.torvevio.platform.formengine.starter.configuration;

import com.torvevio.platform.formengine.starter.service.file.FormEngineFileService;
import com.torvevio.platform.formengine.starter.service.file.FormEngineFileServiceSimpleImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FileServiceConfig {
    @Bean
    @ConditionalOnMissingBean(FormEngineFileService.class)
    public FormEngineFileService getFormEngineFileService(){
        return new FormEngineFileServiceSimpleImpl();
    }
}
