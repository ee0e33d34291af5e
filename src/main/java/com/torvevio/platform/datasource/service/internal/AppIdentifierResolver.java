/*
 * Supplies Hibernate with the current tenant identifier by asking the request listener for the
 * application code, and throws an exception when none is available instead of returning a blank
 * tenant.
 */
package com.torvevio.platform.datasource.service.internal;

import com.torvevio.platform.datasource.event.RequestAppDataSourceEventListener;

import org.apache.commons.lang3.Validate;
import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 用于操作hibernate的应用租户code解析类
 */
public class AppIdentifierResolver implements CurrentTenantIdentifierResolver {

	@Autowired
	private RequestAppDataSourceEventListener requestAppDataSourceEventListener;

	/**
	 * 解析当前使用的租户code
	 */
	@Override
	public String resolveCurrentTenantIdentifier() {
		String tenantCode = requestAppDataSourceEventListener.onRequestAppCode();
		Validate.notBlank(tenantCode, "未获取到任何应用信息，请检查配置!!");
		return tenantCode;
	}

	/**
	 * 始终认为已存在的会话有效
	 */
	@Override
	public boolean validateExistingCurrentSessions() {
		// Lets Hibernate reuse a current session without checking that its tenant matches the
		// newly resolved code.
		return true;
	}

}
