/*
 * Keeps one Hibernate session factory per data-source record, registered as a Spring bean named
 * "_datasource_" plus the record's code and backed by a Druid connection pool. It also creates,
 * checks, updates, reloads, enables, disables and deletes those records. buildSessionFactory
 * removes any bean of that name and closes its pool before registering the new one. Every method
 * that registers or removes a bean does so while holding the write lock, so callers that take
 * readLock are held off while a bean is swapped. Only MySQL and Oracle pass validation. Any type
 * that is not MySQL gets the Oracle URL, driver and dialect.
 */
package com.torvevio.platform.formengine.starter.repository.dynamic;

import com.alibaba.druid.pool.DruidDataSource;
import com.torvevio.platform.formengine.entity.DataSourceEntity;
import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.entity.DataViewGroupEntity;
import com.torvevio.platform.formengine.starter.common.utils.ChineseCharUtil;
import com.torvevio.platform.formengine.starter.repository.dataview.DataSourceRepository;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewGroupRepository;
import com.torvevio.platform.formengine.starter.repository.dataview.DataViewRepository;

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
 * 动态数据源服务
 *
 */
@Component("DynamicDataSourceManagerImpl")
public class DynamicDataSourceManagerImpl  implements DynamicDataSourceManager {

    /**
     * Used only to reach the bean factory. The casts below require the context's autowire-capable
     * factory to be a DefaultListableBeanFactory.
     */
    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private DataSourceRepository dataSourceRepository;

    @Autowired
    private DataViewGroupRepository dataViewGroupRepository;

    @Autowired
    private DataViewRepository dataViewRepository;

    /**
     * One lock for all data sources, so a write for one code also blocks readers of every other
     * code.
     */
    private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    private static Logger LOGGER = LoggerFactory.getLogger(DynamicDataSourceManagerImpl.class);

    /**
     * Keys are the lowercase literals. Callers compare the type case-insensitively and then look
     * up by literal, so "MySQL" still finds the MySQL driver.
     */
    private static Map<String,String> jdbcDrives = new HashMap<String, String>();

    private static String BEANNAMEPREFIX ;

    static {
        //支持oracle数据库动态数据源
        jdbcDrives.put("mysql","com.mysql.jdbc.Driver");
        jdbcDrives.put("oracle","oracle.jdbc.driver.OracleDriver");
        // For example, code "crm" becomes the bean name "_datasource_crm".
        BEANNAMEPREFIX = "_datasource_";
    }

    /**
     * 动态数据源服务初始化
     */
    @Override
    public void init() {
        // Only records with status 1 are loaded at startup.
        List<DataSourceEntity> dataSources = dataSourceRepository.findByTstatus(1);

        if(dataSources == null || dataSources.isEmpty()) {
            return ;
        }
        //首先对查询到的数据进行格式验证
        List<String> arrayErrors = new ArrayList<String>();
        List<String> errorCode = new ArrayList<String>();
        // Every record is validated before any is built, so all failures are reported together
        // rather than only the first.
        for(DataSourceEntity dataSourceEntity : dataSources) {
            String code = dataSourceEntity.getCode();
            try {
                validate(dataSourceEntity);
            } catch (RuntimeException e) {
                errorCode.add(code);
                arrayErrors.add(String.format("数据源%s验证失败，原因：%s；", code, e.getMessage()));
            }
        }

        if(!arrayErrors.isEmpty()) {
            //不能只报出一个问题，所以验证完所有的数据源后再统一处理
            dataSourceRepository.updateDisable(errorCode.toArray(new String[] {}));
            throw new IllegalArgumentException(Arrays.toString(arrayErrors.toArray()));
        }
        try {
            writeLock();
            // Builds under the write lock. An exception from one source stops the loop, and
            // finally still releases the lock.
            for(DataSourceEntity dataSourceEntity : dataSources) {
                buildSessionFactory(dataSourceEntity);
            }
        } finally {
            unWriteLock();
        }
    }

    /**
     * 根据数据源实体信息构建SessionFactory后，注册到Spring中
     */
    private void buildSessionFactory(DataSourceEntity dataSourceEntity) {
        String type = dataSourceEntity.getType();
        String password = dataSourceEntity.getPassword();
        String userName = dataSourceEntity.getUserName();
        String dbName = dataSourceEntity.getDbName();
        Integer port = dataSourceEntity.getPort();
        String code = dataSourceEntity.getCode();
        String address = dataSourceEntity.getAddress();
        String urlParams = dataSourceEntity.getUrlParams();
        String url = null;

        if(type.equalsIgnoreCase("mysql") && StringUtils.isBlank(urlParams)) {
            url = String.format("jdbc:mysql://%s:%d/%s", address, port, dbName);
        } else if(type.equalsIgnoreCase("mysql") && !StringUtils.isBlank(urlParams)) {
            url = String.format("jdbc:mysql://%s:%d/%s?%s", address, port, dbName, urlParams);
        } else {
            //oracle数据库
            url = String.format("jdbc:oracle:thin:@%s:%d:%s", address, port, dbName);
        }

        String beanName = StringUtils.join(new String[] {BEANNAMEPREFIX, code});

        //将数据源移除Spring ioc容器
        unregistSessionFactory(beanName);

        //重新注册Spring容器
        DruidDataSource currentDataSource = getDataSource(type, userName, password, url);
        // The new pool is stored as the bean definition's dataSource property.
        // unregistSessionFactory later reads it from there to close it.
        registSessionFactory(type, beanName, currentDataSource);
    }

    /**
     * 将制定名称的Session工厂从Spring中移除
     *
     * @param beanName
     */
    private void unregistSessionFactory(String beanName) {
        // containsBean is checked first, so removing a name that was never registered does
        // nothing.
        DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory)ctx.getAutowireCapableBeanFactory();
        if(defaultListableBeanFactory.containsBean(beanName)) {
            // The pool is read before the definition is removed, because afterwards the definition
            // and its property values can no longer be looked up. Only Druid pools are closed.
            Object oldDataSource = defaultListableBeanFactory.getBeanDefinition(beanName).getPropertyValues().get("dataSource");
            defaultListableBeanFactory.removeBeanDefinition(beanName);
            if(oldDataSource instanceof DruidDataSource) {
                ((DruidDataSource)oldDataSource).close();
            }
        }
    }

    /**
     * 将制定的数据源注册到Spring中
     * @param type
     * @param beanName
     * @param dataSource
     */
    private void registSessionFactory(String type, String beanName,DataSource dataSource) {
        DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory)ctx.getAutowireCapableBeanFactory();
        /**
         * 构建SessionFactory
         */
        @SuppressWarnings("rawtypes")
        BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(LocalSessionFactoryBean.class);
        //设置DataSource
        beanDefinitionBuilder.addPropertyValue("dataSource", dataSource);

        /**
         * 构建HibernateProperties
         */
        Map<String,String> properties = new HashMap<String,String>();
        // The case-insensitive match is needed here because type is passed through unchanged.
        // Oracle sources get Oracle10gDialect.
        if(StringUtils.equalsIgnoreCase(type, "mysql")) {
            //数据库方言
            properties.put("hibernate.dialect", "org.hibernate.dialect.MySQLDialect");
        } else {
            //Oracle数据库方言
            properties.put("hibernate.dialect", "org.hibernate.dialect.Oracle10gDialect");
        }

        //自动跟踪当前线程的session
        properties.put("hibernate.current_session_context_class", "thread");
        //是否显示sql
        properties.put("hibernate.show_sql", "true");
        //是否格式化sql
        properties.put("hibernate.format_sql", "true");

        // Sessions are bound to the current thread, and every SQL statement is logged and
        // formatted.
        beanDefinitionBuilder.addPropertyValue("hibernateProperties", properties);
        beanDefinitionBuilder.setLazyInit(false);

        AbstractBeanDefinition beanDefinition = beanDefinitionBuilder.getBeanDefinition();
        defaultListableBeanFactory.registerBeanDefinition(beanName, beanDefinition);
    }

    /**
     * 根据传入的参数，创建 {@link DataSource}
     *
     * @param type
     * @param userName
     * @param password
     * @param url
     * @return
     */
    private DruidDataSource getDataSource(String type, String userName, String password, String url) {
        // Each pool is sized with 5 initial connections, at least 2 idle and at most 10 active.
        DruidDataSource dataSource = new DruidDataSource();
        //设置驱动
        if(type.equalsIgnoreCase("mysql")) {
            // Prepared-statement pooling is switched off only for MySQL. Oracle keeps the Druid
            // default.
            dataSource.setDriverClassName(jdbcDrives.get("mysql"));
            //Mysql数据库，关闭statements缓存
            dataSource.setPoolPreparedStatements(false);
        } else {
            dataSource.setDriverClassName(jdbcDrives.get("oracle"));
        }
        //设置数据库访问的用户名和密码
        dataSource.setPassword(password);
        dataSource.setUsername(userName);
        //设置url
        dataSource.setUrl(url);
        //初始化连接数
        dataSource.setInitialSize(5);
        //最小空余连接数
        dataSource.setMinIdle(2);
        //最大活动的连接数
        dataSource.setMaxActive(10);
        return dataSource;
    }

    /**
     * 检查当前数据源是否可用
     */
    @Override
    public void check(DataSourceEntity dataSource) {
        //先对传入的数据源信息进行验证
        validate(dataSource);

        // validate has already run, so type here is non-blank and is either mysql or oracle.
        String type = dataSource.getType();
        //验证通过后，加载对应数据库类型的jdbc驱动
        try {
            // Loads the driver class so DriverManager can find it. A missing driver becomes an
            // IllegalArgumentException.
            if(type.equalsIgnoreCase("mysql")) {
                Class.forName(jdbcDrives.get("mysql"));
            } else {
                Class.forName(jdbcDrives.get("oracle"));
            }
        } catch (ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
        String address = dataSource.getAddress();
        String dbName = dataSource.getDbName();
        String username = dataSource.getUserName();
        String password = dataSource.getPassword();
        Integer port = dataSource.getPort();
        String urlParams = dataSource.getUrlParams();

        String url = null;
        // Builds the URL by the same rules as buildSessionFactory, so a source that passes here is
        // reached at the same address later.
        if(type.equalsIgnoreCase("mysql") && StringUtils.isBlank(urlParams)) {
            url = String.format("jdbc:mysql://%s:%d/%s", address, port, dbName);
        } else if(type.equalsIgnoreCase("mysql")) {
            url = String.format("jdbc:mysql://%s:%d/%s?%s", address, port, dbName, urlParams);
        } else {
            url = String.format("jdbc:oracle:thin:@%s:%d:%s", address, port, dbName);
        }

        Connection conn = null;
        try {
            // Opens a real connection only to prove the host, credentials and database are
            // reachable. It is closed in finally whether or not the open succeeded.
            conn = DriverManager.getConnection(url, username, password);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        } finally {
            //因为只是检查，所以必须要关闭
            closeConnection(conn);
        }
    }

    /**
     * Tolerates null, which happens when getConnection failed. A close failure is rethrown as
     * IllegalArgumentException.
     */
    private void closeConnection(Connection conn) {
        try {
            if(conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Checks the connection fields and type but not the code. create checks the code separately.
     */
    private void validate(DataSourceEntity dataSource) {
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
        if(StringUtils.isBlank(urlParams)) {
            urlParams = "";
        }
        String username = dataSource.getUserName();
        Validate.notBlank(username, "操作时，必须传入数据库用户名");

        String type = dataSource.getType();
        Validate.notBlank(type, "操作时，必须传入数据库类型（Mysql/Oracle）");

        // Any type other than mysql or oracle, ignoring case, is rejected here.
        Validate.isTrue(StringUtils.equalsIgnoreCase(type, "mysql") || StringUtils.equalsIgnoreCase(type, "oracle"), "目前数据视图只支持MySQL和Oracle数据库!!");
    }

    /**
     * 创建并保存传入的数据源信息
     */
    @Override
    public DataSourceEntity create(DataSourceEntity dataSource) {
        // Order is format checks, code rules, code uniqueness, then a live connection check.
        // Registering and saving follow under the write lock.
        validate(dataSource);

        Validate.notBlank(dataSource.getCode(),"数据源编号不能为空！");
        Validate.isTrue(!ChineseCharUtil.hasChinese(dataSource.getCode()),"数据源编号不能含有中文！");

        String code = dataSource.getCode();
        DataSourceEntity oldDataSource = dataSourceRepository.findByCode(code);
        Validate.isTrue(oldDataSource == null, "当前数据源编号已经存在，请重新填写!!");

        //入库之前，先检查新数据源是否合法
        check(dataSource);

        try {
            writeLock();
            //创建数据库连接，并注册到Spring中
            buildSessionFactory(dataSource);

            // createTime is set only here. update never changes it.
            dataSource.setCreateTime(new Date());

            //进行入库处理
            dataSourceRepository.save(dataSource);

        } finally {
            unWriteLock();
        }
        return dataSource;
    }

    /**
     * 修改数据库连接信息{@link DataSourceEntity}
     */
    @Override
    public DataSourceEntity update(DataSourceEntity dataSource) {
        //参数验证
        Validate.notNull(dataSource, "修改信息必须传入!!");
        String code = dataSource.getCode();
        Validate.notBlank(code, "编码信息必须传入!!");

        DataSourceEntity current = dataSourceRepository.findByCode(code);
        Validate.notNull(current, "没有查到当前编码对应的数据库信息!!");
        // Only records with status 1 can be edited. Of the connection fields only address, dbName,
        // userName, password, port and urlParams are copied, so type and code keep their stored
        // values.
        Validate.isTrue(current.getTstatus() == 1, "只有数据源状态正常的情况下，才能进行修改!!");
        current.setAddress(dataSource.getAddress());
        current.setDbName(dataSource.getDbName());
        current.setUserName(dataSource.getUserName());
        current.setPassword(dataSource.getPassword());
        current.setPort(dataSource.getPort());
        current.setUrlParams(dataSource.getUrlParams());
        // Validates the merged record. It is saved before reload, so reload reads the new values
        // back from the repository.
        validate(current);
        //保存实体信息到数据库中
        dataSourceRepository.save(current);

        //直接更新缓存中的Session
        reload(current.getCode());
        return current;
    }

    /**
     * 重新加载指定数据源编号的数据库连接
     */
    @Override
    public void reload(String dataSourceCode) {
        //查询指定的数据源编号信息
        DataSourceEntity currentDataSource = dataSourceRepository.findByCode(dataSourceCode);

        // Missing codes fail here, before any connection attempt.
        Validate.notNull(currentDataSource, "未找到指定的数据源编号信息");

        // The live check runs outside the lock. On failure the record is marked disabled and the
        // existing bean is left in place.
        try {
            //检查
            check(currentDataSource);
        } catch (RuntimeException e) {
            //检查不通过，代表当前数据源不可用，更新为不可用状态后，抛出异常
            dataSourceRepository.updateDisable(new String[] {dataSourceCode});
            throw new IllegalArgumentException(e.getMessage(), e);
        }

        //重新获取新的注册信息
        try {
            // Rebuilding replaces any bean already registered under this code.
            writeLock();
            buildSessionFactory(currentDataSource);
        } finally {
            unWriteLock();
        }
    }

    /**
     * 将当前数据源设置为不可用状态，并从Spring容器中移除
     */
    @Override
    public void disable(String dataSourceCode) {
        Validate.notBlank(dataSourceCode, "数据源编号必须传入!!");
        DataSourceEntity currentDataSource = dataSourceRepository.findByCode(dataSourceCode);

        Validate.notNull(currentDataSource, "未找到指定的数据源编号信息");
        // The stored status changes before the bean is removed, and the removal then happens under
        // the write lock.
        dataSourceRepository.updateDisable(new String[] {dataSourceCode});

        String code = currentDataSource.getCode();
        String beanName = StringUtils.join(new String[] {BEANNAMEPREFIX, code});

        //将数据源移除Spring ioc容器
        try {
            writeLock();
            unregistSessionFactory(beanName);
        } finally {
            unWriteLock();
        }
    }

    /**
     * 启用当前数据源编号对应的数据库连接
     */
    @Override
    public void enable(String dataSourceCode) {
        Validate.notBlank(dataSourceCode, "数据源编号必须传入!!");
        DataSourceEntity currentDataSource = dataSourceRepository.findByCode(dataSourceCode);

        Validate.notNull(currentDataSource, "未找到指定的数据源编号信息");
        // Marks the record enabled, then reloads. The write lock is taken here and again inside
        // reload, which ReentrantReadWriteLock allows for the same thread. If reload's check
        // fails, the record ends up disabled again.
        dataSourceRepository.updateEnable(new String[] {dataSourceCode});

        try {
            writeLock();
            reload(dataSourceCode);
        } finally {
            unWriteLock();
        }
    }

    /**
     * 删除当前数据源编号对应的数据库连接，且在数据库中移除该连接数据
     */
    @Override
    public void delete(String dataSourceCode) {
        Validate.notBlank(dataSourceCode, "数据源编号必须传入!!");
        DataSourceEntity currentDataSource = dataSourceRepository.findByCode(dataSourceCode);

        // Requires a stored record with a non-blank id, because views are looked up by that id.
        Validate.isTrue(currentDataSource !=null && StringUtils.isNoneBlank(currentDataSource.getId()), "根据数据源编号信息，未能获取数据源信息，请检查!!");

        List<DataViewGroupEntity> groupList = dataViewGroupRepository.findByDataSourceCode(dataSourceCode);
        List<DataViewEntity>viewList = dataViewRepository.findByDataSource(currentDataSource.getId());
        // Deletion is refused while any view refers to the data source directly.
        Validate.isTrue(CollectionUtils.isEmpty(viewList),"当前数据源已存在正在使用的数据视图信息，不能强制删除!!");
        //判断只要其中一个组还存在视图存在，就不可以删除这个数据源
        if(!CollectionUtils.isEmpty(groupList)){
            for (DataViewGroupEntity group : groupList){
                List<DataViewEntity>tempViewList = dataViewRepository.findByDataViewGroup(group.getId());
                // Every group is checked before any is deleted. The first group that still has
                // views aborts the delete with its group name.
                Validate.isTrue(CollectionUtils.isEmpty(tempViewList),"%s分组中还存在其他的视图信息，不能清除分组信息!!",group.getGroupName());
            }
            //列表数据不为空，才去删除列表信息
            dataViewGroupRepository.delete(groupList);
        }

        //删除当前数据源编号信息
        dataSourceRepository.delete(currentDataSource);

        // The bean is removed only after the repository deletes have run.
        try{
            writeLock();
            //将数据源移除Spring ioc容器
            String beanName = StringUtils.join(new String[] {BEANNAMEPREFIX, dataSourceCode});
            unregistSessionFactory(beanName);
        }finally {
            unWriteLock();
        }

    }

    /**
     * 根据给定的数据源编号，获取注册到系统中的数据源会话
     */
    @Override
    public SessionFactory getCurrentSessionFactory(String dataSourceCode) {
        // Returns null for a blank code instead of looking up a bean.
        if(StringUtils.isBlank(dataSourceCode)) {
            return null;
        }
        String beanName = StringUtils.join(new String[] {BEANNAMEPREFIX, dataSourceCode});

        // LocalSessionFactoryBean is a Spring FactoryBean, so asking for its name with type
        // SessionFactory returns the built factory. An unregistered code makes getBean throw.
        SessionFactory sessionFactory = (SessionFactory)ctx.getBean(beanName, SessionFactory.class);

        return sessionFactory;
    }

    /**
     * 获取读锁
     */
    @Override
    public void readLock() {
        // Lock and unlock calls must be paired on the same thread, usually with the unlock in a
        // finally block, as the write-lock callers in this class do.
        this.readWriteLock.readLock().lock();
    }

    /**
     * 释放读锁
     */
    @Override
    public void unReadLock() {
        this.readWriteLock.readLock().unlock();
    }

    /**
     * 获取写锁
     */
    @Override
    public void writeLock() {
        this.readWriteLock.writeLock().lock();
    }

    /**
     * 释放写锁
     */
    @Override
    public void unWriteLock() {
        this.readWriteLock.writeLock().unlock();
    }

}
