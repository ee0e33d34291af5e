/*
 * Builds the servlet multipart limits from venus.file.maxFileSize, given in megabytes with a
 * default of 1. Each file is capped at that size and a whole request at five times it.
 */
package com.torvevio.platform.common.configuration;

import javax.servlet.MultipartConfigElement;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.MultipartConfigFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.unit.DataSize;

/**
 * 大文件上传配置
 * 
 */
@Configuration
public class MultipartConfig {

	/**
	 * 默认文件大小（单位M）
	 */
	@Value("${venus.file.maxFileSize:1}")
	private Integer maxFileSize = 1;

	@Bean
	public MultipartConfigElement multipartConfigElement() {
		MultipartConfigFactory factory = new MultipartConfigFactory();

		// 单个文件最大M
		factory.setMaxFileSize(DataSize.ofMegabytes(maxFileSize));
		// 设置总上传数据总大小为单个文件最大值的5倍
		factory.setMaxRequestSize(DataSize.ofMegabytes(5L * maxFileSize));
		// For example, a value of 20 gives 20 MB per file and 100 MB per request. The 5L keeps the
		// product in long arithmetic.
		return factory.createMultipartConfig();
	}
}
