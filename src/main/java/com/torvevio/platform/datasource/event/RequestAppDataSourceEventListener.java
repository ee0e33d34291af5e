package com.torvevio.platform.datasource.event;

import com.torvevio.platform.datasource.entity.AppDataSource;

import javax.sql.DataSource;

/**
 * 请求数据库事件监听者
 */
public interface RequestAppDataSourceEventListener {
    /**
     * 请求APPCode
     *
     * @return string 字符串
     */
    String onRequestAppCode();

    /**
     * 默认数据源编码
     *
     * @return string
     */
    String onRequestDefaultAppCode();

    /**
     * 创建数据源
     *
     * @param appDataSource appDataSource
     * @return DataSource
     */
    DataSource onCreateDataSource(AppDataSource appDataSource);

}
