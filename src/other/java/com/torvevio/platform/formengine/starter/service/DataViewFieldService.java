package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.DataViewFieldEntity;

import java.util.List;

/**
 * Field definitions of a data view. create runs createValidation unless ignoreValidate is true.
 * update takes no such flag and has its own validation.
 */
public interface DataViewFieldService {

	/**
	 * 创建数据模型时候的数据校验
	 * 
	 * @param dataViewFieldEntity
	 */
	public void createValidation(DataViewFieldEntity dataViewFieldEntity);

	/**
	 * 构造数据模型信息
	 * 
	 * @param dataViewFieldEntity
	 * @param ignoreValidate
	 *            是否忽略校验
	 * @return
	 */
	public DataViewFieldEntity create(DataViewFieldEntity dataViewFieldEntity, boolean ignoreValidate);

	/**
	 * 数据模型修改时候的数据校验
	 * 
	 * @param dataViewFieldEntity
	 */
	public void updateValidation(DataViewFieldEntity dataViewFieldEntity);

	/**
	 * 修改数据模型信息
	 * 
	 * @param dataViewFieldEntity
	 * @return
	 */
	public DataViewFieldEntity update(DataViewFieldEntity dataViewFieldEntity);

	/**
	 * 根据视图编号查询该视图下的所有字段
	 * 
	 * @param dataViewId
	 * @return
	 */
	public List<DataViewFieldEntity> findByDataView(String dataViewId);

	/**
	 * 根据原数据表定义信息查询原数据表定义字段信息
	 * 
	 * @param id
	 * @return
	 */
	public DataViewFieldEntity findDetailsById(String id);

	/**
	 * 根据原数据表定义信息删除指定的原数据表信息
	 * 
	 * @param id
	 */
	public void deleteById(String id);

}
