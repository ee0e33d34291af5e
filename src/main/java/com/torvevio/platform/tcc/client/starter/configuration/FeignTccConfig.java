/*
 * Carries the TCC instance id across HTTP services. Incoming requests on every path go through
 * TccTransactionInstanceInterceptor. Outgoing Feign requests get a "tcc-instance" header with the
 * uuid of the current process record, but only when such a record exists.
 */
package com.torvevio.platform.tcc.client.starter.configuration;

import com.torvevio.platform.tcc.client.starter.interceptor.TccTransactionInstanceInterceptor;
import com.torvevio.platform.tcc.client.starter.interceptor.TccTransactionInstanceProcess;
import com.torvevio.platform.tcc.client.starter.service.TransactionInstanceProcessService;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * feign 集成拦截器配置
 */
@Configuration
public class FeignTccConfig implements WebMvcConfigurer {

	@Autowired
	private TransactionInstanceProcessService transactionInstanceInterceptorService;

	@Autowired
	private TccTransactionInstanceInterceptor tccTransactionInstanceInterceptor;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(tccTransactionInstanceInterceptor).addPathPatterns("/**");

		WebMvcConfigurer.super.addInterceptors(registry);
	}

	/**
	 * 配置 header 拦截器 在调用别的微服务方法时，传递 header 中的事务 id
	 */
	@Bean
	public RequestInterceptor headerInterceptor() {
		return new RequestInterceptor() {
			@Override
			public void apply(RequestTemplate requestTemplate) {
				boolean hasInterceptor = transactionInstanceInterceptorService.hasProcess();
				// Without a record the request is sent unchanged and gets no header.
				if (!hasInterceptor) {
					return;
				}
				TccTransactionInstanceProcess instanceInterceptor = transactionInstanceInterceptorService.get();

				String instanceId = instanceInterceptor.getUuid();
				// The uuid is read at the moment the request is built, so nested calls within one
				// record all send the same id.
				requestTemplate.header("tcc-instance", instanceId);
			}
		};
	}

}
