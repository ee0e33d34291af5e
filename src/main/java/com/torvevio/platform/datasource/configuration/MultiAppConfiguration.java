/*
 * Sets up Hibernate database-per-tenant JPA on top of Spring Boot. A connection provider and a
 * tenant identifier resolver are passed into the entity manager factory bean, which also registers
 * the application's own DataSource in the shared cache provider under the default app code. The
 * factory bean feeds the EntityManagerFactory bean, which feeds the JPA transaction manager, and
 * the open-entity-manager-in-view filter finds the factory bean by name. A separate thread pool,
 * with a counting thread factory, is exposed for queries against the default database.
 * setBeanFactory must run before entityManagerFactoryBean because the entity package lookup reads
 * the stored factory, and Spring's BeanFactoryAware callback gives that order.
 */
package com.torvevio.platform.datasource.configuration;

import com.torvevio.platform.datasource.event.RequestAppDataSourceEventListener;
import com.torvevio.platform.datasource.service.AppDataSourceService;
import com.torvevio.platform.datasource.service.internal.AppDataSourceCacheProvider;
import com.torvevio.platform.datasource.service.internal.AppIdentifierResolver;
import com.torvevio.platform.datasource.service.internal.MultiAppDataSourceConnectionProvider;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.MultiTenancyStrategy;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Environment;
import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.hibernate.engine.jdbc.connections.spi.MultiTenantConnectionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.autoconfigure.domain.EntityScanPackages;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.support.OpenEntityManagerInViewFilter;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * 提供基于多租户的数据源解析方式
 *
 */
@Configuration
// 这个路径需要根据应用加载JPA实体包的不同，而进行修改
@EntityScan(basePackages = { "com.torvevio.platform.datasource.entity" })
// 这个路径需要根据应用加载JPA存储包的不同，而进行修改
@EnableJpaRepositories(basePackages = { "com.torvevio.platform.datasource.repository" })
@ComponentScan(basePackages = { "com.torvevio.platform.datasource" })
@EnableTransactionManagement
@EnableAsync
public class MultiAppConfiguration implements BeanFactoryAware {

    private static final Logger log = LoggerFactory.getLogger(MultiAppConfiguration.class);

    // Spring's injected DataSource; the shown code uses it only to register it in the cache
    // provider as the data source of the default app code.
    @Autowired
    private DataSource dataSource;
    // Supplies the default app code; a blank answer stops the entity manager factory from being
    // built.
    @Autowired
    private RequestAppDataSourceEventListener requestAppDataSourceEventListener;

    // Source of the show-sql and generate-ddl flags and of the raw hibernate properties copied
    // into the factory.
    @Autowired
    private JpaProperties jpaProperties;
    // Falls back to Spring Boot's physical naming strategy when the property is unset, and is
    // always written into the map, so it overrides any copied value under the same key.
    @Value("${spring.jpa.hibernate.naming.physical-strategy:org.springframework.boot.orm.jpa.hibernate.SpringPhysicalNamingStrategy}")
    private String physicalNamingStrategy;


    /**
     * 创建多租户源连接的数据源提供机制
     *
     * @return 返回数据源提供机制对象
     */
    @Bean
    public MultiTenantConnectionProvider multiTenantConnectionProvider() {
        // Hibernate asks this provider for connections per tenant identifier; it is handed over
        // through the property map below.
        return new MultiAppDataSourceConnectionProvider();
    }

    /**
     * 创建当前租户（应用）的编号解析机制
     *
     * @return 返回租户编号解析机制对象
     */
    @Bean
    public CurrentTenantIdentifierResolver currentTenantIdentifierResolver() {
        return new AppIdentifierResolver();
    }

    /**
     * 创建EntityManagerFactory对象
     *
     * @param connectionProvider         多租户所使用的数据源获取接口的实现
     * @param tenantIdentifierResolver   租户编号解析机制
     * @return 返回EntityManagerFactory的实例对象
     */
    @Bean
    @Primary
    public LocalContainerEntityManagerFactoryBean entityManagerFactoryBean(
            MultiTenantConnectionProvider connectionProvider,
            CurrentTenantIdentifierResolver tenantIdentifierResolver) {
        log.debug("正在初始化多租户配置信息");
        LocalContainerEntityManagerFactoryBean localBean = new LocalContainerEntityManagerFactoryBean();
        localBean.setPersistenceUnitName("tenant-database-persistence-unit");

        HibernateJpaVendorAdapter hibernateJpaVendorAdapter = new HibernateJpaVendorAdapter();
        hibernateJpaVendorAdapter.setShowSql(jpaProperties.isShowSql());
        hibernateJpaVendorAdapter.setGenerateDdl(jpaProperties.isGenerateDdl());
        localBean.setJpaVendorAdapter(hibernateJpaVendorAdapter);

        // Copy of the user properties; the puts that follow overwrite any same-named keys, so the
        // naming strategy, multi-tenancy settings and dialect set here always win.
        Map<String, Object> hibernateProps = new LinkedHashMap<>();
        hibernateProps.putAll(jpaProperties.getProperties());

        hibernateProps.put("hibernate.physical_naming_strategy", physicalNamingStrategy);
        // The DATABASE strategy means each tenant is reached through its own connection from the
        // provider rather than through a schema or discriminator column.
        hibernateProps.put(AvailableSettings.MULTI_TENANT, MultiTenancyStrategy.DATABASE);
        hibernateProps.put(Environment.MULTI_TENANT_CONNECTION_PROVIDER, connectionProvider);
        hibernateProps.put(Environment.MULTI_TENANT_IDENTIFIER_RESOLVER, tenantIdentifierResolver);

        Map<String, String> properties = jpaProperties.getProperties();
        String dialect = null;
        if (properties != null) {
            dialect = properties.get(Environment.DIALECT);
        }
        // A missing or blank dialect, e.g. hibernate.dialect unset or only spaces, falls back to
        // the MySQL 5 InnoDB dialect.
        if (StringUtils.isBlank(dialect)) {
            dialect = "org.hibernate.dialect.MySQL5InnoDBDialect";
        }
        hibernateProps.put(Environment.DIALECT, dialect);

        // Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
        // blank, so a missing default app code fails startup before the default DataSource could
        // be registered.
        String defaultAppCode = this.requestAppDataSourceEventListener.onRequestDefaultAppCode();
        Validate.notBlank(defaultAppCode, "未获取默认的应用信息，请检查配置项!!");
        // Calling the @Bean method through this proxied @Configuration class returns the one
        // container-managed cache provider, not a new instance, so this registration lands in the
        // same object other beans get injected.
        this.getAppDataSourceCacheProvider().addDataSource(defaultAppCode, this.dataSource);

        // 设定需要进行ORM映射的路径
        List<String> packages = EntityScanPackages.get(this.beanFactory).getPackageNames();
        // Packages from @EntityScan take priority; the auto-configuration packages are used only
        // when none are registered and they exist.
        if (packages.isEmpty() && AutoConfigurationPackages.has(this.beanFactory)) {
            packages = AutoConfigurationPackages.get(this.beanFactory);
        }
        String[] entityPackages = packages.toArray(new String[0]);
        // If both sources are empty, the package of this configuration class is scanned instead.
        if (ArrayUtils.isNotEmpty(entityPackages)) {
            localBean.setPackagesToScan(entityPackages);
        } else {
            localBean.setPackagesToScan(this.getClass().getPackage().getName());
        }
        localBean.setJpaPropertyMap(hibernateProps);
        return localBean;
    }

    // Exposes the native factory built by the factory bean so it can be injected as an
    // EntityManagerFactory.
    @Bean
    public EntityManagerFactory entityManagerFactory(LocalContainerEntityManagerFactoryBean entityManagerFactoryBean) {
        return entityManagerFactoryBean.getObject();
    }


    @Bean
    public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }


    /**
     * 使持久化上下文能够在请求整个流程生命周期中保持生效
     *
     * @return 过滤器实例对象
     */
    @Bean
    public OpenEntityManagerInViewFilter openEntityManagerInViewFilter() {
        OpenEntityManagerInViewFilter filter = new OpenEntityManagerInViewFilter();
        // Must match the bean name of entityManagerFactoryBean, which Spring takes from the method
        // name; renaming that method breaks the filter's lookup.
        filter.setEntityManagerFactoryBeanName("entityManagerFactoryBean");
        return filter;
    }

    @Bean
    public AppDataSourceCacheProvider getAppDataSourceCacheProvider() {
        return new AppDataSourceCacheProvider();
    }

    /**
     * 专门用于创建默认库查询线程的线程工厂
     */
    @Component("_defaultDatasourceThreadFactory")
    public class DefaultDatasourceThreadFactory implements ThreadFactory {

        /**
         * One counter shared by all threads this factory makes; incrementAndGet numbers them from
         * 1, so the first is defaultDatasourceQuery-thread-1.
         */
        private AtomicInteger count = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            String threadName = "defaultDatasourceQuery-thread-" + count.incrementAndGet();
            return new Thread(r, threadName);
        }

    }

    /**
     * 专门用于查询默认库的线程池
     *
     * @return 线程池对象
     */
    @Bean("_defaultDatasourceExecutor")
    public ThreadPoolExecutor getDefaultDatasourceExecutor(AppDataSourceService appDataSourceService, DefaultDatasourceThreadFactory threadFactory) {
        // The deque has no capacity bound, so it never fills and ThreadPoolExecutor never starts
        // threads beyond the five core ones; extra tasks wait in the queue.
        return new ThreadPoolExecutor(5, 10, 1L, TimeUnit.MINUTES, new LinkedBlockingDeque<Runnable>(), threadFactory);
    }

    // Set by Spring before the bean methods run, and read when resolving entity packages.
    private BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }
}
