/*
 * At startup, this Spring Boot runner marks the shared platform context as having Titan enabled.
 */
package com.torvevio.platform.titan.starter.configuration;

import com.torvevio.platform.common.constant.PlatformContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 系统初始化参数配置类
 *
 */
@Component("titan_systemInitConfig")
public class SystemInitConfig implements CommandLineRunner {

	@Autowired
	private PlatformContext platformContext;

	@Override
	public void run(String... args) throws Exception {
		// This runs after the application context is ready, so beans reading the flag earlier
		// during startup see its previous value.
		platformContext.setEnableTitan(true);
	}

}
