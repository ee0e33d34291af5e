package com.torvevio.platform.titan.starter.configuration.flowable;

import org.flowable.spring.SpringProcessEngineConfiguration;

/**
 * @description 流程引擎配置接口
 */
public interface ProcessEngineConfigurationConfigurer extends EngineConfigurationConfigurer<SpringProcessEngineConfiguration> {

}
