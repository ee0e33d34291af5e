package com.torvevio.platform.titan.starter.configuration.flowable;

/**
 * @description 引擎配置接口
 * @param <T>
 */
public interface EngineConfigurationConfigurer<T> {
	/**
	 * 引擎配置
	 * @param engineConfiguration
	 */
	void configure(T engineConfiguration);
}
