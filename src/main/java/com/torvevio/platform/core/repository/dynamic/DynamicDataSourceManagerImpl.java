/*
 * Keeps one Hibernate session factory for each data-source record and registers it as a Spring
 * bean named "_datasource_" plus the record's code, each backed by its own Druid pool. init
 * validates every enabled record of the current application and disables the invalid ones before
 * building anything. create, update, reload and enable persist the record and rebuild its bean,
 * while disable and delete remove the bean and close its pool. Bean changes happen under the write
 * side of one ReentrantReadWriteLock, whose read side is exposed to callers through readLock and
 * unReadLock. Passwords are stored encoded with Aes2PasswordEncoder and decoded only when a
 * connection is opened.
 */
package com.torvevio.platform.core.repository.dynamic;

import com.alibaba.druid.pool.DruidDataSource;
import com.torvevio.platform.common.constant.PlatformContext;
import com.torvevio.platform.common.enums.NormalStatusEnum;
import com.torvevio.platform.core.entity.DataSourceEntity;
import com.torvevio.platform.core.entity.DataSourceTableEntity;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewGroupEntity;
import com.torvevio.platform.core.repository.DataSourceTableRepository;
import com.torvevio.platform.core.repository.dataview.DataSourceRepository;
import com.torvevio.platform.core.repository.dataview.DataViewGroupRepository;
import com.torvevio.platform.core.repository.dataview.DataViewRepository;
import com.torvevio.platform.security.local.crypto.password.Aes2PasswordEncoder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 命名动态数据源操作实现类
 */
@Component("DynamicDataSourceManagerImpl")
public class DynamicDataSourceManagerImpl implements DynamicDataSourceManager {

  @Autowired
  private PlatformContext platformContext;

  @Autowired
  private ApplicationContext ctx;

  @Autowired
  private DataSourceRepository dataSourceRepository;

  @Autowired
  private DataViewGroupRepository dataViewGroupRepository;

  @Autowired
  private DataViewRepository dataViewRepository;

  @Autowired
  private Aes2PasswordEncoder passwordEncoder;

  @Autowired
  private DataSourceTableRepository dataSourceTableRepository;


  /**
   * 读写锁
   */
  private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

  private static final Logger LOGGER = LoggerFactory.getLogger(DynamicDataSourceManagerImpl.class);

  private static final String ERROR_CODE = "未找到指定的数据源名称信息";
  private static final String ERROR_CODE_NOTNULL = "数据源名称必须传入!!";

  private static final String MESS_MYSQL = "mysql";
  private static final String MESS_ORACLE = "oracle";
  /**
   * Keys are the lowercase type constants. Lookups always go through those constants after a
   * case-insensitive type comparison, so "MySQL" still finds the MySQL driver.
   */
  private static Map<String, String> jdbcDrives = new HashMap<String, String>();

  /**
   * 动态数据源对应的bean名称前缀
   */
  private static final String BEANNAMEPREFIX = "_datasource_";

  static {
    jdbcDrives.put(MESS_MYSQL, "com.mysql.jdbc.Driver");
    jdbcDrives.put(MESS_ORACLE, "oracle.jdbc.driver.OracleDriver");
  }

  @Override
  public void init() {
    // Only records with status 1 that belong to this application are loaded.
    List<DataSourceEntity> dataSources = dataSourceRepository.findByTstatusAndProjectName(
        1,
        platformContext.getAppName());

    if (dataSources == null || dataSources.isEmpty()) {
      return;
    }

    // 此处用于保存额外错误信息
    List<String> arrayErrors = new ArrayList<>();
    // 此处用于保存所有错误的数据源编码，因为会执行禁用操作，所以需要保存哪些数据源出现了问题
    List<String> errorCode = new ArrayList<>();

    // Every record is validated before any is built, so one bad record stops all of them from
    // being built in this call.
    for (DataSourceEntity dataSourceEntity : dataSources) {
      String code = dataSourceEntity.getCode();
      try {
        // 检查数据源的基本配置信息
        validate(dataSourceEntity);
      } catch (RuntimeException e) {
        // 记录验证失败的数据源及原因
        errorCode.add(code);
        arrayErrors.add(String.format("数据源%s验证失败，原因：%s；", code, e.getMessage()));
      }
    }

    // All invalid codes are disabled in a single call, then one exception carrying every message
    // aborts init, and the valid records are not built either.
    if (!arrayErrors.isEmpty()) {
      // 对所有出现问题的数据源进行禁用
      dataSourceRepository.updateDisable(errorCode.toArray(new String[0]));
      // 统一输出所有错误信息
      throw new IllegalArgumentException(Arrays.toString(arrayErrors.toArray()));
    }

    try {
      writeLock();
      // An exception while building one record propagates, and records built earlier in the loop
      // stay registered.
      for (DataSourceEntity dataSourceEntity : dataSources) {
        // 进行数据源配置，构造数据源
        buildSessionFactory(dataSourceEntity);
      }
    } finally {
      unWriteLock();
    }

  }

  private void buildSessionFactory(DataSourceEntity dataSourceEntity) {
    String type = dataSourceEntity.getType();
    // The entity must hold the encoded password; create encodes it before calling here.
    String password = passwordEncoder.decode(dataSourceEntity.getPassword());
    String userName = dataSourceEntity.getUserName();

    String code = dataSourceEntity.getCode();
    String url = getUrlFromDataSourceEntity(dataSourceEntity);

    // For example, code "crm" gives the bean name "_datasource_crm", the same name that
    // getCurrentSessionFactory, disable and delete derive.
    String beanName = StringUtils.join(new String[]{BEANNAMEPREFIX, code});

    // 可能会有重复发布的情况，这里先进行注销，再重新设定bean对象
    unregistSessionFactory(beanName);

    DruidDataSource currentDataSource =
        getDataSource(type, userName, password, url);
    registSessionFactory(type, beanName, currentDataSource);
  }

  private void unregistSessionFactory(String beanName) {
    DefaultListableBeanFactory defaultListableBeanFactory =
        (DefaultListableBeanFactory) ctx.getAutowireCapableBeanFactory();
    if (defaultListableBeanFactory.containsBean(beanName)) {
      // The pool is read from the old definition's "dataSource" property so it can be closed after
      // the definition is removed.
      Object oldDataSource = defaultListableBeanFactory.getBeanDefinition(beanName)
          .getPropertyValues().get("dataSource");
      defaultListableBeanFactory.removeBeanDefinition(beanName);
      if (oldDataSource instanceof DruidDataSource) {
        ((DruidDataSource) oldDataSource).close();
      }
    }
  }

  private void registSessionFactory(String type, String beanName, DataSource dataSource) {
    DefaultListableBeanFactory defaultListableBeanFactory =
        (DefaultListableBeanFactory) ctx.getAutowireCapableBeanFactory();
    // 构建BeanDefinitionBuilder
    BeanDefinitionBuilder beanDefinitionBuilder =
        BeanDefinitionBuilder.genericBeanDefinition(LocalSessionFactoryBean.class);

    beanDefinitionBuilder.addPropertyValue("dataSource", dataSource);

    Map<String, String> properties = new HashMap<>();
    // Any type other than mysql gets the Oracle dialect, which holds up because validate admits
    // only mysql and oracle.
    if (StringUtils.equalsIgnoreCase(type, MESS_MYSQL)) {
      properties.put("hibernate.dialect", "org.hibernate.dialect.MySQLDialect");
    } else {
      properties.put("hibernate.dialect", "org.hibernate.dialect.Oracle10gDialect");
    }
    // The "thread" setting binds getCurrentSession to the calling thread.
    properties.put("hibernate.current_session_context_class", "thread");
    properties.put("hibernate.show_sql", "true");
    properties.put("hibernate.format_sql", "true");

    beanDefinitionBuilder.addPropertyValue("hibernateProperties", properties);

    // 关闭Bean的懒初始化
    beanDefinitionBuilder.setLazyInit(false);
    AbstractBeanDefinition beanDefinition = beanDefinitionBuilder.getBeanDefinition();

    // The bean is a LocalSessionFactoryBean, so getBean with SessionFactory.class returns the
    // SessionFactory it produces rather than the factory bean itself.
    defaultListableBeanFactory.registerBeanDefinition(beanName,
        beanDefinition);
  }

  /**
   * Each pool starts with 5 connections, keeps at least 2 idle and allows at most 10 active. The
   * prepared-statement cache is switched off for MySQL only.
   */
  private DruidDataSource getDataSource(String type, String userName, String password, String url) {
    DruidDataSource dataSource = new DruidDataSource();
    if (StringUtils.equalsIgnoreCase(MESS_MYSQL, type)) {
      dataSource.setDriverClassName(jdbcDrives.get(MESS_MYSQL));
      dataSource.setPoolPreparedStatements(false);
    } else {
      dataSource.setDriverClassName(jdbcDrives.get(MESS_ORACLE));
    }
    dataSource.setPassword(password);
    dataSource.setUsername(userName);
    dataSource.setUrl(url);
    dataSource.setInitialSize(5);
    dataSource.setMinIdle(2);
    dataSource.setMaxActive(10);
    return dataSource;
  }

  @Override
  public void check(DataSourceEntity dataSource) {
    // Validates the record, loads the driver class, then opens and at once closes a real
    // connection to prove that the settings work.
    validate(dataSource);

    String type = dataSource.getType();

    try {
      if (StringUtils.equalsIgnoreCase(MESS_MYSQL, type)) {
        Class.forName(jdbcDrives.get(MESS_MYSQL));
      } else {
        Class.forName(jdbcDrives.get(MESS_ORACLE));
      }
    } catch (ClassNotFoundException e) {
      LOGGER.error(e.getMessage(), e);
      throw new IllegalArgumentException(e);
    }

    String username = dataSource.getUserName();
    String password = dataSource.getPassword();
    // Password rule: if a stored record with this code has exactly the same password string, the
    // caller sent back the encoded value unchanged, so it is decoded. Otherwise it is taken as
    // plaintext. reload passes the stored entity, so it always takes the decode branch, while
    // create has no stored record and uses the plaintext as typed.
    if (StringUtils.isNotBlank(dataSource.getCode())) {
      DataSourceEntity dbDataSource = dataSourceRepository.findByCode(dataSource.getCode());
      if (dbDataSource != null) {
        if (dbDataSource.getPassword().equals(dataSource.getPassword())) {
          password = passwordEncoder.decode(dataSource.getPassword());
        }
      }
    }

    String url = getUrlFromDataSourceEntity(dataSource);
    Connection conn = null;
    try {
      // The connection is opened only as a test; the finally block closes it. A failure surfaces
      // as IllegalArgumentException.
      conn = DriverManager.getConnection(url, username, password);
    } catch (SQLException e) {
      throw new IllegalArgumentException(e);
    } finally {
      closeConnection(conn);
    }
  }

  private String getUrlFromDataSourceEntity(DataSourceEntity dataSource) {
    if (StringUtils.equalsIgnoreCase(MESS_MYSQL, dataSource.getType())) {
      if (StringUtils.isBlank(dataSource.getUrlParams())) {
        return String.format("jdbc:mysql://%s:%d/%s", dataSource.getAddress(),
            dataSource.getPort(), dataSource.getDbName());
      } else {
        return String.format("jdbc:mysql://%s:%d/%s?%s", dataSource.getAddress(),
            dataSource.getPort(), dataSource.getDbName(), dataSource.getUrlParams());
      }
    } else {
      return String.format("jdbc:oracle:thin:@%s:%d:%s",
          dataSource.getAddress(), dataSource.getPort(), dataSource.getDbName());
    }
  }

  private void closeConnection(Connection conn) {
    try {
      if (conn != null) {
        conn.close();
      }
    } catch (SQLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * 用于数据源验证的基本方法
   *
   * @param dataSource 带验证的数据源
   */
  private void validate(DataSourceEntity dataSource) {
    // Validate.notNull and notBlank throw NullPointerException on null and notBlank throws
    // IllegalArgumentException on blank text, so callers that catch RuntimeException see every
    // failure. The code itself is not checked here.
    Validate.notNull(dataSource, "进行操作时，必须对数据源进行描述");

    String address = dataSource.getAddress();
    Validate.notBlank(address, "进行操作时，必须传入数据库连接地址（IP或者域名都可）");

    String dbName = dataSource.getDbName();
    Validate.notBlank(dbName, "进行操作时，必须传入连接的数据库名");

    String password = dataSource.getPassword();
    Validate.notBlank(password, "操作时，必须传入数据库密码");

    Integer port = dataSource.getPort();
    Validate.notNull(port, "数据库连接端口必须填写!!");

    String urlParams = dataSource.getUrlParams();
    // Blank URL parameters are normalised to "" on the passed entity itself.
    if (StringUtils.isBlank(urlParams)) {
      dataSource.setUrlParams("");
    }

    String username = dataSource.getUserName();
    Validate.notBlank(username, "操作时，必须传入数据库用户名");

    String type = dataSource.getType();
    Validate.notBlank(type, "操作时，必须传入数据库类型（Mysql/Oracle）");
    Validate.isTrue(
        StringUtils.equalsIgnoreCase(type, MESS_MYSQL)
            || StringUtils.equalsIgnoreCase(type, MESS_ORACLE),
        "目前数据视图只支持MySQL和Oracle数据库!!");

  }

  @Override
  public DataSourceEntity create(DataSourceEntity dataSource) {
    validate(dataSource);

    String code = dataSource.getCode();
    DataSourceEntity oldDataSource = dataSourceRepository.findByCode(code);
    // Rejects a code that already exists, before any connection test.
    Validate.isTrue(oldDataSource == null, "当前数据源名称已经存在，请重新填写!!");

    // check runs validate again and tests the connection with the plaintext password, because no
    // stored record exists yet.
    check(dataSource);
    try {
      writeLock();
      // Encoding must come before buildSessionFactory, which decodes the password. The bean is
      // registered before the record is saved.
      dataSource.setPassword(passwordEncoder.encode(dataSource.getPassword()));
      buildSessionFactory(dataSource);
      dataSource.setCreateTime(new Date());
      dataSource.setProjectName(platformContext.getAppName());
      dataSourceRepository.save(dataSource);
    } finally {
      unWriteLock();
    }
    return dataSource;
  }

  @Override
  public DataSourceEntity update(DataSourceEntity dataSource) {
    Validate.notNull(dataSource, "修改信息必须传入!!");

    String code = dataSource.getCode();
    Validate.notBlank(code, "编码信息必须传入!!");

    DataSourceEntity current = dataSourceRepository.findByCode(dataSource.getCode());
    Validate.notNull(current, "没有查到当前编码对应的数据库信息!!");
    // Only a disabled record may be edited, so no live bean is in use while its fields change.
    Validate.isTrue(current.getTstatus() == NormalStatusEnum.DISABLE.getStatus(),
        "只有数据源状态禁用的情况下，才能进行修改!!");

    current.setAddress(dataSource.getAddress());
    current.setDbName(dataSource.getDbName());
    current.setUserName(dataSource.getUserName());
    // Same rule as check: an unchanged encoded string is kept, and a different value is treated as
    // plaintext and encoded. The type is never copied from the input.
    if (!current.getPassword().equals(dataSource.getPassword())) {
      current.setPassword(passwordEncoder.encode(dataSource.getPassword()));
    }
    current.setPort(dataSource.getPort());
    current.setUrlParams(dataSource.getUrlParams());
    // The status comes from the input, so an update can enable the record in the same call. That
    // triggers the reload below after the save.
    current.setTstatus(dataSource.getTstatus());

    // Validation runs on the merged record, so blank fields in the input are rejected before the
    // save.
    validate(current);

    dataSourceRepository.save(current);
    if (current.getTstatus().equals(NormalStatusEnum.ENABLE.getStatus())) {
      // 如果数据源处于启用状态，则进行二次启用操作，否则不操作，避免出现问题
      reload(current.getCode());
    }
    return current;
  }

  @Override
  public void reload(String dataSourceCode) {
    DataSourceEntity currentDataSource =
        dataSourceRepository.findByCode(dataSourceCode);

    Validate.notNull(currentDataSource, ERROR_CODE);
    try {
      // On a failed check the record is marked disabled, and the error is rethrown without
      // building the bean. reload does not itself check the record's status.
      check(currentDataSource);
    } catch (RuntimeException e) {
      dataSourceRepository.updateDisable(new String[] {dataSourceCode});
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    try {
      writeLock();
      buildSessionFactory(currentDataSource);
    } finally {
      unWriteLock();
    }
  }

  @Override
  public void disable(String dataSourceCode) {
    Validate.notBlank(dataSourceCode, ERROR_CODE_NOTNULL);
    DataSourceEntity currentDataSource =
        dataSourceRepository.findByCode(dataSourceCode);

    Validate.notNull(currentDataSource, ERROR_CODE);

    // The record is marked disabled first, then the bean is removed and its pool closed.
    dataSourceRepository.updateDisable(new String[] {dataSourceCode});

    String code = currentDataSource.getCode();
    String beanName = StringUtils.join(new String[]{BEANNAMEPREFIX, code});

    try {
      writeLock();
      unregistSessionFactory(beanName);
    } finally {
      unWriteLock();
    }
  }

  @Override
  public void enable(String dataSourceCode) {
    Validate.notBlank(dataSourceCode, ERROR_CODE_NOTNULL);
    DataSourceEntity currentDataSource =
        dataSourceRepository.findByCode(dataSourceCode);

    Validate.notNull(currentDataSource, ERROR_CODE);

    // The record is marked enabled before reload. If reload's check fails, reload marks it
    // disabled again.
    dataSourceRepository.updateEnable(new String[] {dataSourceCode});

    try {
      // The write lock is already held when reload takes it again, which the reentrant write lock
      // allows; the hold count rises to 2 and falls back.
      writeLock();
      reload(dataSourceCode);
    } finally {
      unWriteLock();
    }
  }

  @Override
  public void delete(String dataSourceCode) {
    Validate.notBlank(dataSourceCode, ERROR_CODE_NOTNULL);

    DataSourceEntity currentDataSource =
        dataSourceRepository.findByCode(dataSourceCode);
    Validate.notNull(currentDataSource, "根据数据源名称信息，未能获取数据源信息，请检查!!");
    Validate.notBlank(currentDataSource.getId(), "根据数据源名称信息，未能获取数据源信息，请检查!!");

    List<DataViewGroupEntity> groupList = dataViewGroupRepository
        .findByDataSourceCode(dataSourceCode);
    List<DataViewEntity> viewList = dataViewRepository
        .findByDataSource(currentDataSource.getId());

    // Deletion is refused while any view points at this data source directly.
    Validate.isTrue(CollectionUtils.isEmpty(viewList),
        "当前数据源已存在正在使用的数据视图信息，不能强制删除!!");

    if (!CollectionUtils.isEmpty(groupList)) {
      for (DataViewGroupEntity group : groupList) {
        List<DataViewEntity> tempViewList = dataViewRepository
            .findByDataViewGroup(group.getId());

        // The message is formatted with the group name through %s. Every group must be empty
        // before any group is deleted.
        Validate.isTrue(CollectionUtils.isEmpty(tempViewList),
            "%s分组中还存在其他的视图信息，不能清除分组信息!!", group.getGroupName());
      }

      // The groups are removed before the template check below runs.
      dataViewGroupRepository.deleteAll(groupList);
    }
    //只有当前数据源没有被任何模板使用时，才可进行删除操作
    List<DataSourceTableEntity> dataSourceTables = dataSourceTableRepository.findByDataSource(
        currentDataSource.getId());
    Validate.isTrue(CollectionUtils.isEmpty(dataSourceTables), "有模板正在使用该数据源，不能删除");

    // The record is deleted before the bean is removed and its pool closed.
    dataSourceRepository.delete(currentDataSource);
    try {
      writeLock();

      String beanName = StringUtils.join(new String[] {BEANNAMEPREFIX, dataSourceCode});

      unregistSessionFactory(beanName);
    } finally {
      unWriteLock();
    }
  }

  @Override
  public SessionFactory getCurrentSessionFactory(String dataSourceCode) {
    // A blank code yields null, while an unknown code makes getBean throw
    // NoSuchBeanDefinitionException. No lock is taken here.
    if (StringUtils.isBlank(dataSourceCode)) {
      return null;
    }
    String beanName = StringUtils.join(new String[] {BEANNAMEPREFIX, dataSourceCode});
    return ctx.getBean(beanName, SessionFactory.class);
  }

  @Override
  public void readLock() {
    readWriteLock.readLock().lock();
  }

  @Override
  public void unReadLock() {
    // Each unlock must match an earlier lock by the same thread; otherwise ReentrantReadWriteLock
    // throws IllegalMonitorStateException.
    readWriteLock.readLock().unlock();
  }

  @Override
  public void writeLock() {
    // Blocks while any thread holds the read lock or another thread holds the write lock.
    readWriteLock.writeLock().lock();
  }

  @Override
  public void unWriteLock() {
    readWriteLock.writeLock().unlock();
  }

}
