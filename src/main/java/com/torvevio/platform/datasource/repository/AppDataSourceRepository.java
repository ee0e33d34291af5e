package com.torvevio.platform.datasource.repository;

import com.torvevio.platform.datasource.entity.AppDataSource;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 数据源 JPA 接口
 *
 */
@Repository("_AppDataSourceRepository")
public interface AppDataSourceRepository extends JpaRepository<AppDataSource, String>, JpaSpecificationExecutor<AppDataSource> {

    /**
     * 按编码查询
     *
     * @param appCode appCode
     * @return AppDataSource
     */
    @Query("select distinct appDataSource from AppDataSource appDataSource where appDataSource.appCode=:code ")
    AppDataSource findByCode(@Param("code") String appCode);

    /**
     * 按状态查询
     *
     * @param tstatus tstatus
     * @return List
     */
    @Query("select appDataSource from AppDataSource appDataSource  where appDataSource.tstatus=:tstatus ")
    List<AppDataSource> findByTstatus(@Param("tstatus") Integer tstatus);

    /**
     * 按状态查询返回编码
     *
     * @param tstatus tstatus
     * @return List
     */
    @Query("select appDataSource.appCode from AppDataSource appDataSource  where appDataSource.tstatus=:tstatus ")
    List<String> findAppCodeByTstatus(@Param("tstatus") Integer tstatus);

}
