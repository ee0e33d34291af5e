package com.torvevio.platform.formengine.starter.service;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.DataViewGroupEntity;

import java.util.List;

/**
 * View groups under a data source, reachable by source id or by source code. Each group has a
 * parent, and moveGroup re-parents groupId under parentId. findDetailsByDataSource returns untyped
 * JSON objects for a context id rather than entities.
 */
public interface DataViewGroupService {

	/**
	 * 创建数据模型时候的数据校验
	 * 
	 * @param dataViewGroupEntity
	 */
	public void createValidation(DataViewGroupEntity dataViewGroupEntity);

	/**
	 * 构造数据模型信息
	 * 
	 * @param dataViewGroupEntity
	 * @param ignoreValidate
	 *            是否忽略校验
	 * @return
	 */
	public DataViewGroupEntity create(DataViewGroupEntity dataViewGroupEntity, boolean ignoreValidate);

	/**
	 * 数据模型修改时候的数据校验
	 * 
	 * @param dataViewGroupEntity
	 */
	public void updateValidation(DataViewGroupEntity dataViewGroupEntity);

	/**
	 * 修改数据模型信息
	 * 
	 * @param dataViewGroupEntity
	 * @return
	 */
	public DataViewGroupEntity update(DataViewGroupEntity dataViewGroupEntity);

	/**
	 * 根据数据源编号查询该数据源下的所有视图分组
	 * 
	 * @param dataSourceId
	 * @return
	 */
	public List<DataViewGroupEntity> findByDataSource(String dataSourceId);

	/**
	 * 根据数据源编码查询该数据源下的所有视图分组
	 *
	 * @param dataSourceCode
	 * @return
	 */
	List<DataViewGroupEntity> findByDataSourceCode(String dataSourceCode);

	/**
	 * 根据原数据表定义信息查询原数据表定义字段信息
	 * 
	 * @param id
	 * @return
	 */
	public DataViewGroupEntity findDetailsById(String id);

	/**
	 * 根据原数据表定义信息删除指定的原数据表信息
	 * 
	 * @param id
	 */
	public void deleteById(String id);

	/**
	 * 将视图分组移动到parentId下
	 * @param groupId
	 * @param parentId
	 */
	public void moveGroup(String groupId, String parentId);

	/**
	 * 查询指定上下文原始表和原始表下的数据视图定义资源
	 *
	 * @param contextId
	 * @return
	 */
	List<JSONObject> findDetailsByDataSource(String contextId);
}
