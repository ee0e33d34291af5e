package com.torvevio.platform.formengine.starter.service.dataview;

import com.torvevio.platform.formengine.entity.DataSourceEntity;

import java.util.List;

/**
 * <p>
 * 数据源信息服务层接口
 * </p>
 */
public interface DataSourceService {

  /**
   * 根据指定的主键信息，获取指定的数据源的详细信息
   * 
   * @param id
   *          数据源的主键信息
   * @return 影响数据源的详细信息，如果没有找到，则返回空
   */
  public DataSourceEntity findDetailsById(String id);

  /**
   * 加载所有的数据源的详细信息列表
   * 
   * @return 所有的数据源详细信息列表，如果没有，则返回空集合
   */
  public List<DataSourceEntity> findAll();

  /**
   * 根据指定的数据源的编码，获取指定的详细的数据源的详细信息对象
   * 
   * @param dataSourceCode
   *          数据源的编码信息
   * @return 对应的数据源的详细信息对象，如果没有，则返回空
   */
  public DataSourceEntity findDetailsByCode(String dataSourceCode);

  /**
   * 按照指定的状态，提取已保存的数据源信息
   * 
   * @param status
   *          状态信息
   * @return 影响的数据源信息列表
   */
  public List<DataSourceEntity> findByStatus(Integer status);
}
