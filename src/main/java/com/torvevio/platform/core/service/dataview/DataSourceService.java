package com.torvevio.platform.core.service.dataview;

import com.torvevio.platform.core.entity.DataSourceEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * <p>
 * 数据源实体的服务接口
 * </p>
 *
 */
public interface DataSourceService {

    /**
     * 检索获取DataSourceEntity的ID获取一个DataSourceEntity的实例
     *
     * @param id 需要检索的数据源的ID号
     * @return 返回一个DataSourceEntity的实例
     */
    DataSourceEntity findById(String id);


    /**
     * 检索获取所有的数据源实例
     *
     * @return 返回所有的数据源实例列表
     */
    List<DataSourceEntity> findAll();


    /**
     * 检索某一个数据源实例，即根据编码获取数据源实例
     *
     * @param code 需要检索的数据源实体编码
     * @return 返回一个DataSourceEntity的详细实例
     */
    DataSourceEntity findDetailsByCode(String code);


    /**
     * 根据状态获取数据源
     *
     * @param status 数据源状态
     * @return 对应状态的数据源列表
     */
    List<DataSourceEntity> findByStatus(Integer status);


    /**
     * 检索获取 DataSourceEntity的实例
     *
     * @param code 需要检索的数据源code
     * @return 返回一个DataSourceEntity的详细实例
     */
    DataSourceEntity findByCode(String code);

    /**
     * Returns one page of data sources that match the conditions carried by the given entity. Page
     * number and size come from pageable.
     */
    Page<DataSourceEntity> findByConditions(DataSourceEntity dataSource, Pageable pageable);

}
