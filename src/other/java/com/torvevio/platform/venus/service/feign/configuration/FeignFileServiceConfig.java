/*
 * Supplies default VenusFileService and FileRelativeTemplate beans, each registered only when the
 * context has no bean of that type, so an application can replace either one by declaring its own.
 */
package com.torvevio.platform.venus.service.feign.configuration;

import com.torvevio.platform.venus.common.service.file.DefaultFileRelativeTemplate;
import com.torvevio.platform.venus.common.service.file.FileRelativeTemplate;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.venus.service.feign.service.internal.VenusFileServiceSimpleImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@SuppressWarnings("all")
@Configuration
public class FeignFileServiceConfig {

    /**
     * The missing-bean condition is judged when this configuration is processed, so it only sees a
     * user bean that has already been registered.
     */
    @Bean
    @ConditionalOnMissingBean(VenusFileService.class)
    public VenusFileService getVenusFileService(){
        return new VenusFileServiceSimpleImpl();
    }

    @Bean
    @ConditionalOnMissingBean(FileRelativeTemplate.class)
    public FileRelativeTemplate getLocalFileRelativeTemplate(){
        return new DefaultFileRelativeTemplate();
    }

}
