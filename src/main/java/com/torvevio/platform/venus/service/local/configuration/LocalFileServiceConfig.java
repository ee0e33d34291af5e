/*
 * Supplies fallback VenusFileService and FileRelativeTemplate beans, so the upload service can be
 * wired even when the application defines neither. Because these are @ConditionalOnMissingBean
 * methods in a plain @Configuration class, the condition only sees beans already registered when
 * this class is processed. A user-defined bean registered later may therefore not suppress the
 * default.
 */
package com.torvevio.platform.venus.service.local.configuration;

import com.torvevio.platform.venus.common.service.file.DefaultFileRelativeTemplate;
import com.torvevio.platform.venus.common.service.file.FileRelativeTemplate;
import com.torvevio.platform.venus.common.service.file.VenusFileService;
import com.torvevio.platform.venus.service.local.service.internal.VenusFileServiceSimpleImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 默认的文件服务配置
 */
@Configuration
public class LocalFileServiceConfig {

  /**
   * 获取{@link VenusFileService}, 当Spring环境中找不到对应的{@link VenusFileService}的Bean的时候,本类中提供的{@link VenusFileServiceSimpleImpl}为默认值
   *
   * @return 返回{@link VenusFileService}
   */
  @Bean
  @ConditionalOnMissingBean({VenusFileService.class})
  public VenusFileService getVenusFileService() {
    return new VenusFileServiceSimpleImpl();
  }

  /**
   * 获取{@link FileRelativeTemplate}, 当Spring环境中找不到对应的{@link FileRelativeTemplate}的Bean的时候,本类中提供的{@link DefaultFileRelativeTemplate}为默认值
   *
   * @return 返回{@link FileRelativeTemplate}
   */
  @Bean
  @ConditionalOnMissingBean({FileRelativeTemplate.class})
  public FileRelativeTemplate getLocalFileRelativeTemplate() {
    return new DefaultFileRelativeTemplate();
  }

}
