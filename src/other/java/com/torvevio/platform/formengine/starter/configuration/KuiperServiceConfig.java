/*
 * Bootstraps the starter by enabling auto-configuration, scanning the starter package, and turning
 * on Swagger docs, caching and Redisson-backed HTTP sessions. It then builds the SaturnContext
 * bean and the multipart upload limits from kuiper properties. The SaturnContext comes from a
 * SaturnEngine that scans the configured packages through a persistent service factory. A failure
 * while starting that engine stops the application context from loading.
 */
package com.torvevio.platform.formengine.starter.configuration;

import com.torvevio.platform.saturn.context.SaturnContext;
import com.torvevio.platform.saturn.context.service.PersistentServiceFactory;
import com.torvevio.platform.saturn.context.service.simple.SimplePersistentServiceFactory;
import com.torvevio.platform.saturn.engine.SaturnEngine;
import com.torvevio.platform.saturn.model.PersistentClass;
import com.torvevio.platform.saturn.scan.SimpleClassScanner;
import com.github.xiaoymin.swaggerbootstrapui.annotations.EnableSwaggerBootstrapUI;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.MultipartConfigElement;

import org.apache.commons.lang3.StringUtils;
import org.redisson.spring.session.config.EnableRedissonHttpSession;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.web.servlet.MultipartConfigFactory;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * SaturnContext配置类
 *
 */
@Configuration
@EnableAutoConfiguration
@ComponentScan(basePackages = {"com.torvevio.platform.formengine.starter"})
@EnableSwagger2
@EnableSwaggerBootstrapUI
@EnableCaching
@EnableRedissonHttpSession(keyPrefix = "spring:session:sessions:")
public class KuiperServiceConfig {

	// Spring splits a comma-separated value into this array. Because no default is given, startup
	// fails if the property is missing.
	@Value("${kuiper.scanPackages}")
	private String[] kuiperScanPackages;

	// The initializer 1 is replaced by the injected value, and because no default is given, the
	// property must be set.
	@Value("${kuiper.file.maxFileSize}")
	private Integer maxFileSize = 1;

	@Bean
	public SaturnContext getSaturnContext() {
		String[] rootScanPackages = this.kuiperScanPackages;
		// SimplePersistentServiceFactory
		Map<String, PersistentClass> persistentClassMapping = new ConcurrentHashMap<String, PersistentClass>();
		// The factory receives this concurrent map, which starts out empty.
		PersistentServiceFactory persistentServiceFactory = new SimplePersistentServiceFactory(persistentClassMapping);
		SaturnEngine saturnEngine;
		SaturnEngine.Builder builder = new SaturnEngine.Builder();
		saturnEngine = builder.onlyScan(true).setRootScanPackages(rootScanPackages)
				.addClassScanners(new SimpleClassScanner()).setPersistentServiceFactory(persistentServiceFactory)
				.build();
		// Any exception from eve() is turned into an IllegalArgumentException carrying a fixed
		// message.
		try {
			saturnEngine.eve();
		} catch (Exception e) {
			throw new IllegalArgumentException("kuiper表单引擎初始化错误，可能由于saturn骨架配置问题，请检查!!");
		}
		// Errors can also be reported through a flag on the context rather than thrown; in that
		// case the context's message becomes the exception text.
		if (saturnEngine.getSaturnContext().getException()) {
			throw new IllegalArgumentException(saturnEngine.getSaturnContext().getErrorMgs());
		} else {
			return saturnEngine.getSaturnContext();
		}
	}

	@Bean
	public MultipartConfigElement multipartConfigElement() {
		// StringUtils.join adds no separator, so with maxFileSize 10 one file may be "10MB" and a
		// whole request "50MB", five times the file limit.
		MultipartConfigFactory factory = new MultipartConfigFactory();
		// 单个数据大小
		factory.setMaxFileSize(StringUtils.join(maxFileSize, "MB"));
		// 总上传数据大小
		factory.setMaxRequestSize(StringUtils.join(maxFileSize * 5, "MB"));
		return factory.createMultipartConfig();
	}
}
