package com.torvevio.platform.formengine.starter.repository;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.entity.DataViewSystemEntity;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * @description 扩展topN查询
 */
@Repository("DataViewRepositoryCustom")
public interface DataViewRepositoryCustom {
	/**
	 * <p>
	 * 对TopN结果进行查询
	 * <p/>
	 * 
	 * @param dataView
	 *            数据规则信息
	 * @param invokeParams
	 *            回显内容获取参数
	 * @param systemValues
	 *            系统变量
	 * @param field
	 *            查询指定字段
	 * @param value
	 *            查询指定字段值
	 * @return TopN查询的结果集合信息
	 */
	public JSONArray executeSQLEcho(DataViewEntity dataView, KuiperInvokeParams invokeParams,
			Map<DataViewSystemEntity, Object> systemValues, String field, Object value);

	/**
	 * <p>
	 * 构建TopN的执行
	 * <p/>
	 * 
	 * @param dataView
	 *            执行内容业务展现视图信息
	 * @param invokeParams
	 *            Kuiper流程调用参数对象
	 * @param systemValues
	 *            参数
	 * @return 执行TopN结果集合信息
	 */
	public JSONArray executeSQLTop1(DataViewEntity dataView, KuiperInvokeParams invokeParams,
			Map<DataViewSystemEntity, Object> systemValues);

	/**
	 * <p>
	 * 对TopN结果进行查询
	 * <p/>
	 * 
	 * @param dataView
	 *            DataView实体配置
	 * 
	 * @return 返回DataView实体
	 */
	public DataViewEntity executeResource(DataViewEntity dataView);

	/**
	 * <p>
	 * 对TopN结果进行查询
	 * <p/>
	 * 
	 * @param dataView
	 *            DataView实体配置
	 * @param invokeParams
	 *            Kuiper流程调用参数对象
	 * @param systemValues
	 *            Kuiper的系统流程变量集合
	 * @return TopN查询的结果集合信息
	 */
	public JSONArray executeSQL(DataViewEntity dataView, KuiperInvokeParams invokeParams,
			Map<DataViewSystemEntity, Object> systemValues);

	/**
	 * <p>
	 * 对查询返回数据并支持分页查询
	 * <p/>
	 * 
	 * @param dataView
	 *            DataView实体配置
	 * @param invokeParams
	 *            Kuiper流程调用参数对象
	 * @param pageable
	 *            分页查询封装对象
	 * @param systemValues
	 *            Kuiper的系统流程变量集合
	 * @return 返回分页封装的数据内容
	 */
	public Page<JSONObject> executeSQLPageAble(DataViewEntity dataView, KuiperInvokeParams invokeParams,
			Pageable pageable, Map<DataViewSystemEntity, Object> systemValues);

	/**
	 * 判断表是否存在
	 * 
	 * @param tableName
	 *            表名
	 */
	public void checkTable(String tableName);

	/**
	 * <p>
	 * 构建TopN的执行
	 * <p/>
	 *
	 * @param dataSourceCode
	 *            数据源编码
	 * @param dataView
	 *            执行内容业务展现视图信息
	 * @param invokeParams
	 *            Kuiper流程调用参数对象
	 * @param systemValues
	 *            参数
	 * @return 执行TopN结果集合信息
	 */
	JSONArray executeSQLTop1(String dataSourceCode, DataViewEntity dataView, KuiperInvokeParams invokeParams, Map<DataViewSystemEntity, Object> systemValues);

	/**
	 * <p>
	 * 对TopN结果进行查询
	 * <p/>
	 *
	 * @param dataSourceCode
	 *            数据源编码
	 * @param dataView
	 *            DataView实体配置
	 *
	 * @return 返回DataView实体
	 */
	DataViewEntity executeResource(String dataSourceCode, DataViewEntity dataView);

	/**
	 * <p>
	 * 对TopN结果进行查询
	 * <p/>
	 *
	 * @param dataSourceCode
	 *            数据源编码
	 * @param dataView
	 *            DataView实体配置
	 * @param invokeParams
	 *            Kuiper流程调用参数对象
	 * @param systemValues
	 *            Kuiper的系统流程变量集合
	 * @return TopN查询的结果集合信息
	 */
	JSONArray executeSQL(String dataSourceCode, DataViewEntity dataView, KuiperInvokeParams invokeParams, Map<DataViewSystemEntity, Object> systemValues);

	/**
	 * <p>
	 * 对查询返回数据并支持分页查询
	 * <p/>
	 *
	 * @param dataSourceCode
	 *            数据源编码
	 * @param dataView
	 *            DataView实体配置
	 * @param invokeParams
	 *            Kuiper流程调用参数对象
	 * @param pageable
	 *            分页查询封装对象
	 * @param systemValues
	 *            Kuiper的系统流程变量集合
	 * @return 返回分页封装的数据内容
	 */
	Page<JSONObject> executeSQLPageAble(String dataSourceCode, DataViewEntity dataView, KuiperInvokeParams invokeParams, Pageable pageable, Map<DataViewSystemEntity, Object> systemValues);

	/**
	 * 判断指定数据源中表是否存在
	 *
	 * @param dataSourceCode
	 *            数据源编码
	 * @param tableName
	 *            表名
	 */
	void checkTable(String dataSourceCode, String tableName);
}
