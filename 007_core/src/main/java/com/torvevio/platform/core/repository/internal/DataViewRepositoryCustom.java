package com.torvevio.platform.core.repository.internal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.core.entity.DataViewEntity;
import com.torvevio.platform.core.entity.DataViewSystemEntity;
import com.torvevio.platform.core.service.invoke.model.InvokeParams;

import java.util.Map;

import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 数据视图查询SQL执行封装（需要动态转变数据源）
 * 
 */
@Repository("DataViewRepositoryCustom")
public interface DataViewRepositoryCustom {

	/**
	 * 用于下拉框取值SQL查询
	 * 
	 * @param dataView
	 * @param invokeParams
	 * @param systemParams
	 * @param id
	 * @param source
	 * @return
	 */
	public JSONArray executeSQLEcho(DataViewEntity dataView, InvokeParams invokeParams, Map<DataViewSystemEntity, Object> systemParams, String id,
                                    Object source);

	/**
	 * 获取JSONArray类型
	 * 
	 * @param dataView
	 * @param invokeParams
	 * @param systemParams
	 * @return
	 */
	public JSONArray executeSQLTop1(DataViewEntity dataView, InvokeParams invokeParams, Map<DataViewSystemEntity, Object> systemParams);

	/**
	 * DataView中获取字段信息
	 * 
	 * @param dataView
	 * @return
	 */
	public DataViewEntity executeResource(DataViewEntity dataView);

	/**
	 * 获取JSONArray类型
	 * 
	 * @param dataView
	 * @param invokeParams
	 * @param systemParams
	 * @return
	 */
	public JSONArray executeSQL(DataViewEntity dataView, InvokeParams invokeParams, Map<DataViewSystemEntity, Object> systemParams);

	/**
	 * 获取Page类型
	 * 
	 * @param dataView
	 * @param invokeParams
	 * @param pageable
	 * @param systemParams
	 * @return
	 */
	public org.springframework.data.domain.Page<JSONObject> executeSQLPageAble(DataViewEntity dataView, InvokeParams invokeParams,
                                                                               Pageable pageable, Map<DataViewSystemEntity, Object> systemParams);

	/**
	 * 判断操作的表是否存在
	 * 
	 * @param tableName
	 */
	public void checkTable(String tableName);

	/**
	 * JSONArray类型
	 * 
	 * @param dataSourceCode
	 *            第三方数据源编码
	 * @param dataView
	 * @param invokeParams
	 * @param systemParams
	 * @return
	 */
	public JSONArray executeSQLTop1(String dataSourceCode, DataViewEntity dataView, InvokeParams invokeParams,
                                    Map<DataViewSystemEntity, Object> systemParams);

	/**
	 * DataView中获取字段信息
	 * 
	 * @param dataSourceCode
	 *            第三方数据源编码
	 * @param dataView
	 * @return
	 */
	public DataViewEntity executeResource(String dataSourceCode, DataViewEntity dataView);

	/**
	 * JSONArray类型
	 * 
	 * @param dataSourceCode
	 *            第三方数据源编码
	 * @param dataView
	 * @param invokeParams
	 * @param systemParams
	 * @return
	 */
	public JSONArray executeSQL(String dataSourceCode, DataViewEntity dataView, InvokeParams invokeParams,
                                Map<DataViewSystemEntity, Object> systemParams);

	/**
	 * Page类型
	 * 
	 * @param dataSourceCode
	 *            第三方数据源编码
	 * @param dataView
	 * @param invokeParams
	 * @param pageable
	 * @param systemParams
	 * @return
	 */
	public org.springframework.data.domain.Page<JSONObject> executeSQLPageAble(String dataSourceCode, DataViewEntity dataView,
                                                                               InvokeParams invokeParams, Pageable pageable, Map<DataViewSystemEntity, Object> systemParams);

	/**
	 * 判断操作的表是否存在
	 * 
	 * @param dataSourceCode
	 *            第三方数据源编码
	 * 
	 * @param tableName
	 */
	public void checkTable(String dataSourceCode, String tableName);
}
