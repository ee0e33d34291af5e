/*
 * Gives Hibernate one JDBC data source per application. The inherited connection logic calls
 * selectDataSource with the tenant identifier, and calls selectAnyDataSource when it needs a
 * connection without a tenant. Both look up the data source in the application data source cache
 * by application code.
 */
package com.torvevio.platform.datasource.service.internal;

import com.torvevio.platform.datasource.event.RequestAppDataSourceEventListener;

import javax.sql.DataSource;

import org.apache.commons.lang3.Validate;
import org.hibernate.engine.jdbc.connections.spi.AbstractDataSourceBasedMultiTenantConnectionProviderImpl;
import org.hibernate.service.spi.Stoppable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 用来实现数据库源与具体应用的隔离效果
 */
public class MultiAppDataSourceConnectionProvider extends AbstractDataSourceBasedMultiTenantConnectionProviderImpl
		implements Stoppable {

	private static final long serialVersionUID = 3123278925998206248L;
	private static final Logger log = LoggerFactory.getLogger(MultiAppDataSourceConnectionProvider.class);

	@Autowired
	private AppDataSourceCacheProvider appDataSourceCacheProvider;
	@Autowired
	private RequestAppDataSourceEventListener requestAppDataSourceEventListener;

	/**
	 * Empty, so shutting down Hibernate closes none of the data sources held by the cache
	 * provider.
	 */
	public void stop() {

	}

	/**
	 * 获取默认的数据源信息：通过默认的应用编码从缓存中获取数据源
	 */
	@Override
	protected DataSource selectAnyDataSource() {
		log.debug("读取默认数据源");
		String defaultAppCode = requestAppDataSourceEventListener.onRequestDefaultAppCode();
		// A blank default code throws here rather than being used to query the cache.
		Validate.notBlank(defaultAppCode, "未获取到默认的多应用隔离信息，请检查配置项!!");
		return appDataSourceCacheProvider.findDataSource(defaultAppCode);
	}

	/**
	 * 通过租户标识找到对应的数据库连接源。
	 */
	@Override
	protected DataSource selectDataSource(String tenantIdentifier) {
		log.debug("读取应用数据源：{}", tenantIdentifier);
		return appDataSourceCacheProvider.findDataSource(tenantIdentifier);
	}

}
