/*
 * Builds a fresh pool from a stored AppDataSource row and leaves it to subclasses to supply the
 * current and default app codes. Each call to onCreateDataSource creates a new DecryptDruidSource
 * with the injected key and copies the connection and sizing settings onto it, so any caching is
 * up to the caller.
 */
package com.torvevio.platform.datasource.event;

import com.torvevio.platform.datasource.entity.AppDataSource;
import com.torvevio.platform.datasource.service.internal.DecryptDruidSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;

/**
 * 请求数据库事件适配器
 */
public abstract class RequestAppDataSourceEventAdapter implements RequestAppDataSourceEventListener {

    /**
     * 与nebula.datasource.private-key成对的RSA公钥，未配置时使用druid的默认密钥
     */
    @Value("${nebula.datasource.public-key:#{null}}")
    private String publicKey;

    /**
     * For example, a maxWait of null or 0 skips setMaxWait, while 3000 sets a 3000 ms wait; the
     * other settings are copied without checks.
     */
    @Override
    public DataSource onCreateDataSource(AppDataSource appDataSource) {
        //创建数据源
        DecryptDruidSource dataSource = new DecryptDruidSource(publicKey);
        //设置用户名
        dataSource.setUsername(appDataSource.getUsername());
        //设置密码
        dataSource.setPassword(appDataSource.getPassword());
        //设置url
        dataSource.setUrl(appDataSource.getJdbcUrl());
        //设置驱动类
        dataSource.setDriverClassName(appDataSource.getDriverClassName());
        //初始化连接池建立物理连接的个数
        dataSource.setInitialSize(appDataSource.getInitialSize());
        //设置最大连接数
        dataSource.setMaxActive(appDataSource.getMaxActive());
        //设置最小连接数
        dataSource.setMinIdle(appDataSource.getMinIdle());
        //如果没有最大等待时间 就不做操作
        //大于零才做设置
        if (null != appDataSource.getMaxWait() && appDataSource.getMaxWait() > Long.valueOf("0")) {

            //设置最大等待时间
            dataSource.setMaxWait(appDataSource.getMaxWait());
        }
        return dataSource;
    }
}
