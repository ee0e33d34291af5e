/*
 * Builds the primary Druid connection pool from one of two property sources. When
 * nebula.datasource.enable is true and a nebula URL is set, the nebula URL and credentials are
 * used with a fixed Druid db type. Otherwise url, username, password and type are read under the
 * prefix named by nebula.datasource-mapping, which defaults to spring.datasource. Pool sizes are
 * always read from that mapped prefix.
 */
package com.torvevio.platform.core.configuration.datasource;

import com.alibaba.druid.pool.DruidDataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

/**
 * <p>主要数据源访问</p>
 *
 */
@Configuration
public class PrimaryDataSourceConfig {
  /**
   * 使用nebula.datasource配置时设定的dbType
   */
  private static final String JDBC_TYPE = "com.alibaba.druid.pool.DruidDataSource";

  @Autowired
  private ApplicationContext applicationContext;

  @Value("${nebula.datasource.url:}")
  private String url;

  @Value("${nebula.datasource.username:}")
  private String username;

  @Value("${nebula.datasource.password:}")
  private String password;

  @Value("${nebula.datasource.enable:false}")
  private boolean enable;

  @Value("${nebula.datasource-mapping:spring.datasource}")
  private String dataSourceMapping;

  /**
   * Spring calls init only after this method returns, so every setting below is applied before the
   * pool is initialised.
   */
  @Primary
  @Bean(value = "primaryDataSource", initMethod = "init")
  public DruidDataSource primaryDataSource() {
    DruidDataSource dataSource = new DruidDataSource();
    Environment environment = applicationContext.getEnvironment();
    // Keys are built from the mapping, e.g. the default gives spring.datasource.initialSize; blank
    // values leave Druid's defaults, and a non-numeric value throws NumberFormatException.
    String initialSize = environment.getProperty(StringUtils.join(dataSourceMapping, ".", "initialSize"));
    String minIdle = environment.getProperty(StringUtils.join(dataSourceMapping, ".", "minIdle"));
    String maxActive = environment.getProperty(StringUtils.join(dataSourceMapping, ".", "maxActive"));
    if (StringUtils.isNotBlank(initialSize)) {
      dataSource.setInitialSize(Integer.parseInt(initialSize));
    }
    if (StringUtils.isNotBlank(minIdle)) {
      dataSource.setMinIdle(Integer.parseInt(minIdle));
    }
    if (StringUtils.isNotBlank(maxActive)) {
      dataSource.setMaxActive(Integer.parseInt(maxActive));
    }
    if (enable && !StringUtils.isBlank(url)) {

      dataSource.setUrl(url);
      dataSource.setPassword(password);
      dataSource.setUsername(username);
      dataSource.setDbType(JDBC_TYPE);
    } else {
      // Missing properties come back from getProperty as null and are passed to the setters as
      // they are.
      dataSource.setDbType(environment.getProperty(StringUtils.join(dataSourceMapping, ".", "type")));
      dataSource.setUsername(
          environment.getProperty(StringUtils.join(dataSourceMapping, ".", "username")));
      dataSource.setPassword(
          environment.getProperty(StringUtils.join(dataSourceMapping, ".", "password")));
      dataSource.setUrl(environment.getProperty(StringUtils.join(dataSourceMapping, ".", "url")));
    }
    return dataSource;
  }

}
