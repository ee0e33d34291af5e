package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.DataViewFilterEntity;

import java.util.List;

/**
 * Filter conditions of a data view, looked up either by view or by field. create can skip
 * validation through ignoreValidate; update has no such flag. deleteByField removes every filter
 * tied to one field.
 */
public interface DataViewFilterService {

	/**
	 * 创建数据模型时候的数据校验
	 * 
	 * @param dataViewFilterEntity
	 */
	public void createValidation(DataViewFilterEntity dataViewFilterEntity);

	/**
	 * 构造数据模型信息
	 * 
	 * @param dataViewFilterEntity
	 * @param ignoreValidate
	 *            是否忽略校验
	 * @return
	 */
	public DataViewFilterEntity create(DataViewFilterEntity dataViewFilterEntity, boolean ignoreValidate);

	/**
	 * 数据模型修改时候的数据校验
	 * 
	 * @param dataViewFilterEntity
	 */
	public void updateValidation(DataViewFilterEntity dataViewFilterEntity);

	/**
	 * 修改数据模型信息
	 * 
	 * @param dataViewFilterEntity
	 * @return
	 */
	public DataViewFilterEntity update(DataViewFilterEntity dataViewFilterEntity);

	/**
	 * 根据视图编号查询该视图下的所有过滤条件
	 * 
	 * @param dataViewId
	 * @return
	 */
	public List<DataViewFilterEntity> findByDataView(String dataViewId);

	/**
	 * 根据字段编号查询该字段下的所有过滤条件
	 * 
	 * @param fieldId
	 * @return
	 */
	public List<DataViewFilterEntity> findByField(String fieldId);

	/**
	 * 根据原数据表定义信息查询原数据表定义字段信息
	 * 
	 * @param id
	 * @return
	 */
	public DataViewFilterEntity findDetailsById(String id);

	/**
	 * 根据原数据表定义信息删除指定的原数据表信息
	 * 
	 * @param id
	 */
	public void deleteById(String id);

	/**
	 * 根据Field删除
	 * @param fieldId
	 */
	public void deleteByField(String fieldId);
}
