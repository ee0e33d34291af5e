package com.torvevio.platform.core.service.dataview;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.entity.DataViewGroupEntity;

import java.util.List;

/**
 * <p>
 * 数据视图分组实体的服务接口
 * </p>
 *
 */
public interface DataViewGroupService {

	/**
	 * 创建前校验数据视图分组实体
	 *
	 * @param dataViewGroup
	 *            需要被保存的数据视图分组实体
	 */
	void createValidation(DataViewGroupEntity dataViewGroup);

	/**
	 * 保存数据视图分组实体
	 *
	 * @param dataViewGroup
	 *            需要被保存的数据视图分组实体
	 * @param autoGeneratorCode 是否自动生成编码
	 * @return 被保存的数据视图分组实体
	 */
	DataViewGroupEntity create(DataViewGroupEntity dataViewGroup, boolean autoGeneratorCode);

	/**
	 * 更新数据视图分组实体
	 *
	 * @param newsDataViewGroup
	 *            需要被更新的数据视图分组实体
	 * @return 被更新的数据视图分组实体
	 */
	DataViewGroupEntity update(DataViewGroupEntity newsDataViewGroup);

	/**
	 * 更新数据视图分组前的校验
	 * 
	 * @param newsDataViewGroup
	 */
	void updateValidation(DataViewGroupEntity newsDataViewGroup);

	/**
	 * 根据所属数据源搜索分组列表
	 *
	 * @param dataSourceId
	 *            数据源的id
	 * @return 多个分组实体
	 */
	List<DataViewGroupEntity> findByDataSource(String dataSourceId);

	/**
	 * Same lookup as findByDataSource, but the owning data source is identified by its code
	 * instead of its id.
	 */
	List<DataViewGroupEntity> findByDataSourceCode(String dataSourceCode);

	/**
	 * 根据ID搜索获取一个分组的实例
	 *
	 * @param id
	 *            需要检索的分组的ID号
	 * @return 返回一个分组实例
	 */
	DataViewGroupEntity findDetailsById(String id);

	/**
	 * 根据主键删除一个DataViewGroup对象
	 * 
	 * @param id
	 */
	void deleteById(String id);

	/**
	 * 根据所属数据源检索分组对应的数据视图
	 *
	 * @param dataSourceId
	 *            数据源的id
	 * @return 一个 json键值对
	 */
	List<JSONObject> findDetailsByDataSource(String dataSourceId, boolean recursive);

	/**
	 * 根据分组编码获取数据视图分组
	 * @param code
	 * @return
	 */
	DataViewGroupEntity findByCode(String code);

	/**
	 * Plain lookup of one group by id. findDetailsById is the variant documented as returning the
	 * group's details.
	 */
	DataViewGroupEntity findById(String id);
}
