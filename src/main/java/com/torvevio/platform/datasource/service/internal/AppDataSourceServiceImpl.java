/*
 * Manages the stored database connection settings of each application. Lookups go straight to the
 * repository. Create, update, delete and updateStatus each validate their input, persist with
 * saveAndFlush and then call notifyCacheRefresh with the application code, so the cached data
 * source for that application can be rebuilt. Username and password are encrypted with Druid's
 * ConfigTools and the configured private key before they are saved. A failed validation or
 * encryption throws before anything is saved or notified.
 */
package com.torvevio.platform.datasource.service.internal;

import com.alibaba.druid.filter.config.ConfigTools;
import com.torvevio.platform.datasource.entity.AppDataSource;
import com.torvevio.platform.datasource.repository.AppDataSourceRepository;
import com.torvevio.platform.datasource.service.AppDataSourceService;

import java.util.List;

import javax.transaction.Transactional;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 描述：应用数据源service实现类
 * </p>
 */
@Service("AppDataSourceServiceImpl")
public class AppDataSourceServiceImpl implements AppDataSourceService {
	private static final Logger log = LoggerFactory.getLogger(AppDataSourceServiceImpl.class);

	/**
	 * Status value meaning enabled; both status queries filter on it, and create writes the same
	 * literal 1.
	 */
	private final Integer ENABLE = 1;

	@Autowired
	private AppDataSourceRepository appDataSourceRepository;
	@Autowired
	private AppDataSourceCacheProvider appDataSourceCacheProvider;
	/**
	 * druid ConfigTools的RSA私钥，未配置时使用druid的默认密钥
	 */
	@Value("${nebula.datasource.private-key:#{null}}")
	private String privateKey;

	@Override
	public AppDataSource findById(String id) {
		return appDataSourceRepository.findById(id).orElse(null);
	}

	@Override
	public List<AppDataSource> findAll() {
		return appDataSourceRepository.findAll();
	}

	@Override
	public AppDataSource findByAppCode(String appCode) {
		return appDataSourceRepository.findByCode(appCode);
	}

	@Override
	public List<AppDataSource> findByTstatus() {
		return appDataSourceRepository.findByTstatus(ENABLE);
	}

	@Override
	public List<String> findAppCodeByTstatus() {
		return appDataSourceRepository.findAppCodeByTstatus(ENABLE);
	}

	/**
	 * 创建应用数据源，用户名和密码加密后保存
	 */
	@Override
	@Transactional
	public AppDataSource create(AppDataSource appDataSource) {
		// New records always start enabled, whatever status the caller passed; status is not among
		// the fields createValidation checks.
		appDataSource.setTstatus(1);
		this.createValidation(appDataSource);

		// 加密
		try {
			// The caller's object is changed in place: its plain credentials are replaced by the
			// encrypted text, which is what gets saved and returned.
			appDataSource.setUsername(ConfigTools.encrypt(this.privateKey, appDataSource.getUsername()));
			appDataSource.setPassword(ConfigTools.encrypt(this.privateKey, appDataSource.getPassword()));
		} catch (Exception e) {
			log.error("创建数据信息加密时报", e);
			throw new IllegalArgumentException("创建数据信息加密时报", e);
		}

		AppDataSource dataSource = appDataSourceRepository.saveAndFlush(appDataSource);

		/**
		 * 通知刷新当前应用的数据源缓存
		 */
		appDataSourceCacheProvider.notifyCacheRefresh(appDataSource.getAppCode());
		return dataSource;
	}

	@Override
	@Transactional
	public AppDataSource update(AppDataSource appDataSource) {

		this.updateValidation(appDataSource);
		// The row is found by application code, not by id, so update cannot change the code and
		// any id in the input is ignored.
		AppDataSource current = appDataSourceRepository.findByCode(appDataSource.getAppCode());
		Validate.notNull(current, "修改数据不存在，请检查!");

		try {
			// Credentials are taken from the input and encrypted again, so the caller must send
			// plain values each time; already encrypted text would be encrypted twice.
			current.setUsername(ConfigTools.encrypt(this.privateKey, appDataSource.getUsername()));
			current.setPassword(ConfigTools.encrypt(this.privateKey, appDataSource.getPassword()));
		} catch (Exception e) {
			log.error("创建数据信息加密时报", e);
			throw new IllegalArgumentException("创建数据信息加密时报", e);
		}
		current.setInitialSize(appDataSource.getInitialSize());
		// Only the fields copied here change; status is taken as given and updateValidation does
		// not check it, so a null status is stored as null.
		current.setTstatus(appDataSource.getTstatus());
		current.setJdbcUrl(appDataSource.getJdbcUrl());
		current.setMaxActive(appDataSource.getMaxActive());
		current.setMinIdle(appDataSource.getMinIdle());
		current.setDriverClassName(appDataSource.getDriverClassName());

		current = appDataSourceRepository.saveAndFlush(current);
		appDataSourceCacheProvider.notifyCacheRefresh(appDataSource.getAppCode());
		return current;
	}

	@Override
	@Transactional
	public void delete(String id) {
		// Validate.notBlank throws NullPointerException for a null id and IllegalArgumentException
		// for a blank one.
		Validate.notBlank(id, "主键为空，请检查!");
		// An unknown id is a silent no-op and sends no cache notification.
		AppDataSource current = appDataSourceRepository.findById(id).orElse(null);
		if (current != null) {
			appDataSourceRepository.delete(current);
			// The application code comes from the loaded row, because the caller supplied only the
			// id.
			appDataSourceCacheProvider.notifyCacheRefresh(current.getAppCode());
		}
	}

	@Override
	@Transactional
	public void updateStatus(String appCode, Integer status) {
		AppDataSource current = appDataSourceRepository.findByCode(appCode);
		// The status itself is not checked, so any Integer, including null, is stored; it counts
		// as enabled only when it equals ENABLE.
		Validate.notNull(current, "修改状态数据不存在，请检查!");
		current.setTstatus(status);
		appDataSourceRepository.saveAndFlush(current);
		appDataSourceCacheProvider.notifyCacheRefresh(appCode);
	}

	/**
	 * Checks only that values are present: pool sizes are not range-checked, so values such as
	 * maxActive 0, or minIdle above maxActive, pass.
	 */
	private void createValidation(AppDataSource appDataSource) {
		Validate.notNull(appDataSource, "应用数据源创建信息为空，请检查！");
		Validate.notBlank(appDataSource.getAppCode(), "应用编码不能为空,请检查!");
		Validate.notBlank(appDataSource.getUsername(), "数据库用户名不能为空,请检查!");
		Validate.notBlank(appDataSource.getPassword(), "数据库密码不能为空,请检查!");
		Validate.notBlank(appDataSource.getJdbcUrl(), "数据库连接URL信息不能为空，请检查!");
		Validate.notBlank(appDataSource.getDriverClassName(), "数据库驱动信息不能为空,请检查!");
		Validate.notNull(appDataSource.getInitialSize(), "数据库初始化连接数不能为空,请检查!");
		Validate.notNull(appDataSource.getMaxActive(), "数据库最大连接数不能为空，请检查！");
		Validate.notNull(appDataSource.getMinIdle(), "数据库最小连接数不能为空，请检查！");
	}

	/**
	 * Same checks as createValidation, so an update must always resend username and password.
	 */
	private void updateValidation(AppDataSource appDataSource) {
		Validate.notNull(appDataSource, "应用数据源创建信息为空，请检查！");
		Validate.notBlank(appDataSource.getAppCode(), "应用编码不能为空,请检查!");
		Validate.notBlank(appDataSource.getUsername(), "数据库用户名不能为空,请检查!");
		Validate.notBlank(appDataSource.getPassword(), "数据库密码不能为空,请检查!");
		Validate.notBlank(appDataSource.getJdbcUrl(), "数据库连接URL信息不能为空，请检查!");
		Validate.notBlank(appDataSource.getDriverClassName(), "数据库驱动信息不能为空,请检查!");
		Validate.notNull(appDataSource.getInitialSize(), "数据库初始化连接数不能为空,请检查!");
		Validate.notNull(appDataSource.getMaxActive(), "数据库最大连接数不能为空，请检查！");
		Validate.notNull(appDataSource.getMinIdle(), "数据库最小连接数不能为空，请检查！");
	}

}
