package com.torvevio.platform.datasource.service;

import com.torvevio.platform.datasource.entity.AppDataSource;

import java.util.List;

/**
 * 应用数据源的 Service 接口
 *
 */
public interface AppDataSourceService {

    /**
     * 根据主键获取数据源信息
     *
     * @param id id
     * @return appDataSource
     */
    AppDataSource findById(String id);

    /**
     * 获取所有数据源信息
     *
     * @return appdatasources
     */
    List<AppDataSource> findAll();

    /**
     * 根据 code 获取应用数据源
     *
     * @param appCode appCode
     * @return AppDataSource
     */
    AppDataSource findByAppCode(String appCode);

    /**
     * 根据状态查询应用数据源信息
     *
     * @return appsource
     */
    List<AppDataSource> findByTstatus();

    /**
     * 根据状态查询应用数据源Code
     *
     * @return sourcecode
     */
    List<String> findAppCodeByTstatus();

    /**
     * 创建
     *
     * @param appDataSource appDataSource
     * @return AppDataSource
     */
    AppDataSource create(AppDataSource appDataSource);

    /**
     * 更新
     *
     * @param appDataSource appDataSource
     * @return AppDataSource
     */
    AppDataSource update(AppDataSource appDataSource);

    /**
     * 删除
     *
     * @param id id
     */
    void delete(String id);

    /**
     * 更新状态
     *
     * @param id id
     * @param tstatus tstatus
     */
    void updateStatus(String id, Integer tstatus);
}
