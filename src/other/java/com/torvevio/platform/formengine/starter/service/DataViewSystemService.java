package com.torvevio.platform.formengine.starter.service;

import com.torvevio.platform.formengine.entity.DataViewSystemEntity;

import java.util.List;

/**
 * System settings attached to a data view. create may skip validation through ignoreValidate;
 * update takes no such flag. Lookups go by view id or by record id.
 */
public interface DataViewSystemService {

	/**
	 * 创建数据模型时候的数据校验
	 * 
	 * @param dataViewSystemEntity
	 */
	public void createValidation(DataViewSystemEntity dataViewSystemEntity);

	/**
	 * 构造数据模型信息
	 * 
	 * @param dataViewSystemEntity
	 * @param ignoreValidate
	 *            是否忽略校验
	 * @return
	 */
	public DataViewSystemEntity create(DataViewSystemEntity dataViewSystemEntity, boolean ignoreValidate);

	/**
	 * 数据模型修改时候的数据校验
	 * 
	 * @param dataViewSystemEntity
	 */
	public void updateValidation(DataViewSystemEntity dataViewSystemEntity);

	/**
	 * 修改数据模型信息
	 * 
	 * @param dataViewSystemEntity
	 * @return
	 */
	public DataViewSystemEntity update(DataViewSystemEntity dataViewSystemEntity);

	/**
	 * 根据视图编号查询该视图下的所有系统设置信息
	 * 
	 * @param dataViewId
	 * @return
	 */
	public List<DataViewSystemEntity> findByDataView(String dataViewId);

	/**
	 * 根据原数据表定义信息查询原数据表定义字段信息
	 * 
	 * @param id
	 * @return
	 */
	public DataViewSystemEntity findDetailsById(String id);

	/**
	 * 根据原数据表定义信息删除指定的原数据表信息
	 * 
	 * @param id
	 */
	public void deleteById(String id);

}
