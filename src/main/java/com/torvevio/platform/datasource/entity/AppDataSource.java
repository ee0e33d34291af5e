/*
 * Maps one row of the app_data_source table: the connection settings and pool sizes used to build
 * a connection pool for one app code. The repository looks rows up by appCode or by tstatus, and
 * the event adapter copies each field into a new pool when the cache provider needs one. The id is
 * a UUID string that Hibernate generates on persist, and appCode is a unique column, so a lookup
 * by code yields at most one row. The class holds no logic, and every accessor reads or writes its
 * field directly.
 */
package com.torvevio.platform.datasource.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * 应用数据库关联
 */
@ApiModel(value = "AppDataSource", description = "应用数据库数据")
@Entity
@Table(name = "`app_data_source`")
@org.hibernate.annotations.Table(appliesTo = "`app_data_source`", comment = "应用数据库数据")
public class AppDataSource {
    /**
     * 数据表主键ID
     */
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "org.hibernate.id.UUIDGenerator")
    private String id;

    /**
     * 应用编码
     */
    @Column(name = "appCode", nullable = false, unique = true, length = 255, columnDefinition = "VARCHAR(255) COMMENT '应用编码（实际上就是租户编码tenantCode） '")
    @ApiModelProperty(value = "应用编码")
    private String appCode;

    /**
     * JDBC链接
     */
    @Column(name = "jdbc_url", nullable = false, length = 255, columnDefinition = "VARCHAR(255) COMMENT ' JDBC链接 '")
    @ApiModelProperty(value = "JDBC链接")
    private String jdbcUrl;

    /**
     * 数据库的驱动类
     */
    @Column(name = "driver_class_name", nullable = false, length = 255, columnDefinition = "VARCHAR(255) COMMENT ' 数据库的驱动类 '")
    @ApiModelProperty(value = "数据库的驱动类")
    private String driverClassName;

    /**
     * 连接数据库的用户名
     */
    @Column(name = "username", nullable = false, length = 255, columnDefinition = "VARCHAR(255) COMMENT ' 连接数据库的用户名 '")
    @ApiModelProperty(value = "连接数据库的用户名")
    private String username;

    /**
     * 连接数据库的密码
     */
    @Column(name = "password", nullable = false, length = 255, columnDefinition = "VARCHAR(255) COMMENT ' 连接数据库的密码 '")
    @ApiModelProperty(value = "连接数据库的密码")
    private String password;

    /**
     * 应用数据源状态
     */
    @Column(name = "tstatus", nullable = false, length = 1, columnDefinition = "tinyint(1) COMMENT ' 应用数据源状态 '")
    @ApiModelProperty(value = "应用数据源状态")
    private Integer tstatus;

    /**
     * 初始化时建立物理连接的个数
     */
    @Column(name = "initial_size", nullable = false, columnDefinition = "INT COMMENT ' 初始化时建立物理连接的个数 '")
    @ApiModelProperty(value = "初始化时建立物理连接的个数")
    private Integer initialSize;

    /**
     * 最大连接池数量
     */
    @Column(name = "max_active", nullable = false, columnDefinition = "INT COMMENT ' 最大连接池数量 '")
    @ApiModelProperty(value = "初始化时建立物理连接的个数")
    private Integer maxActive;

    /**
     * 最小连接池数量
     */
    @Column(name = "min_idle", nullable = false, columnDefinition = "INT COMMENT ' 最小连接池数量 '")
    @ApiModelProperty(value = "最小连接池数量")
    private Integer minIdle;

    /**
     * 获取连接时最大等待时间，单位毫秒。
     */
    @Column(name = "max_wait", nullable = true, columnDefinition = "BIGINT COMMENT ' 获取连接时最大等待时间，单位毫秒。 '")
    @ApiModelProperty(value = "获取连接时最大等待时间，单位毫秒。")
    private Long maxWait;

    /**
     * The unique constraint on this column is what lets findByCode return a single entity rather
     * than a list.
     */
    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returned as stored and passed unchanged to the pool's setPassword by the adapter.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Stored as tinyint(1), and the repository's status queries compare it by equality, so only
     * rows holding exactly the requested value are returned.
     */
    public Integer getTstatus() {
        return tstatus;
    }

    public void setTstatus(Integer tstatus) {
        this.tstatus = tstatus;
    }

    /**
     * The adapter reads this together with getMaxActive and getMinIdle when it sizes a new pool;
     * all three columns are declared non-null.
     */
    public Integer getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(Integer initialSize) {
        this.initialSize = initialSize;
    }

    public Integer getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(Integer maxActive) {
        this.maxActive = maxActive;
    }

    public Integer getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(Integer minIdle) {
        this.minIdle = minIdle;
    }

    /**
     * This is the only nullable setting: the adapter copies it into the pool only when it is
     * non-null and above zero, so null or 0 leaves the pool's own wait setting in place.
     */
    public Long getMaxWait() {
        return maxWait;
    }

    public void setMaxWait(Long maxWait) {
        this.maxWait = maxWait;
    }

    /**
     * Null until the entity is persisted, when the UUID generator assigns it, so callers creating
     * a row should leave it unset.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
