package com.torvevio.platform.formengine.starter.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.formengine.entity.DataViewEntity;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;

import java.security.Principal;
import java.util.List;
import java.util.concurrent.Future;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Data view definitions and their execution. The execute and executeTop1 overloads that take a
 * dataViewId return a Future, so the caller must call get() and handle any execution failure
 * there. The overloads that take the view entity return rows directly: a JSONArray, or a Page of
 * JSONObject when a Pageable is given. executeTop1 fetches only the first row, which is used to
 * load mapping relations. findByViewAndDataKey builds drop-down values from a view column, given
 * by columnCode and columnValue, while a business model is being edited. The Principal passed to
 * each execute call identifies the current user.
 */
public interface DataViewService {

	/**
	 * 创建数据模型时候的数据校验
	 * 
	 * @param dataViewEntity
	 */
	public void createValidation(DataViewEntity dataViewEntity);

	/**
	 * 构造数据模型信息
	 * 
	 * @param dataViewEntity
	 * @param ignoreValidate
	 *            是否忽略校验
	 * @return
	 */
	public DataViewEntity create(DataViewEntity dataViewEntity, boolean ignoreValidate);

	/**
	 * 数据模型修改时候的数据校验
	 * 
	 * @param dataViewEntity
	 */
	public void updateValidation(DataViewEntity dataViewEntity);

	/**
	 * 修改数据模型信息
	 * 
	 * @param dataViewEntity
	 * @return
	 */
	public DataViewEntity update(DataViewEntity dataViewEntity);

	/**
	 * 根据数据源编号查询该数据源下的所有视图
	 * 
	 * @param dataSourceId
	 * @return
	 */
	public List<DataViewEntity> findByDataSource(String dataSourceId);

	/**
	 * 根据视图分组信息查询视图定义信息
	 * 
	 * @param dataViewGroupId
	 * @return
	 */
	public List<DataViewEntity> findByDataViewGroup(String dataViewGroupId);

	/**
	 * 根据原数据表定义信息查询原数据表定义字段信息
	 * 
	 * @param id
	 * @return
	 */
	public DataViewEntity findByFields(String id);

	/**
	 * 根据原数据表定义信息查询原数据表过滤条件设置信息
	 * 
	 * @param id
	 * @return
	 */
	public DataViewEntity findByFilters(String id);

	/**
	 * 根据原数据表定义信息查询原数据表系统过滤条件设置信息
	 * 
	 * @param id
	 * @return
	 */
	public DataViewEntity findBySystemFilters(String id);

	/**
	 * 根据原数据表定义信息查询原数据表定义字段信息
	 * 
	 * @param id
	 * @return
	 */
	public DataViewEntity findDetailsById(String id);

	/**
	 * 根据原数据表定义信息删除指定的原数据表信息
	 * 
	 * @param id
	 */
	public void deleteById(String id);

	/**
	 * 远程调用视图接口
	 * 
	 * @param resourceId
	 * @param dataViewEntity
	 * @return
	 */
	public DataViewEntity executeResource(String resourceId, DataViewEntity dataViewEntity);

	/**
	 * 远程调用视图接口
	 * 
	 * @param dataViewEntityParam
	 * @return
	 */
	public DataViewEntity executeResource(DataViewEntity dataViewEntityParam);

	/**
	 * 获取第一条数据，用于加载映射关系
	 *
	 * @param dataViewId
	 * @param view
	 * @param params
	 * @param principal
	 * @return
	 */
	Future<?> executeTop1(String dataViewId, DataViewEntity view, KuiperInvokeParams params, Principal principal);

	/**
	 * 用于前端用户在表格中加载映射数据
	 *
	 * @param entity
	 * @param params
	 * @param principal
	 * @return
	 */
	JSONArray executeTop1(DataViewEntity entity, KuiperInvokeParams params, Principal principal);


	/**
	 * 调用视图接口
	 * 
	 * @param dataViewId
	 * @return
	 */
	public Future<?> execute(String dataViewId, DataViewEntity dataView, KuiperInvokeParams params, Pageable pageable, Principal principal);

	/**
	 * 调用视图接口
	 * 
	 * @param dataViewId
	 * @return
	 */
	public Future<?> execute(String dataViewId, DataViewEntity dataView, KuiperInvokeParams params, Principal principal);

	/**
	 * 调用视图接口
	 * 
	 * @param dataViewEntity
	 * @return
	 */
	public Page<JSONObject> execute(DataViewEntity dataViewEntity, KuiperInvokeParams params, Pageable pageable, Principal principal);

	/**
	 * 调用视图接口
	 * 
	 * @param dataViewEntity
	 * @return
	 */
	public JSONArray execute(DataViewEntity dataViewEntity, KuiperInvokeParams params, Principal principal);

	/**
	 * 根据数据源编码调用视图查询接口
	 *
	 * @param dataSourceCode
	 * @return
	 */
	public JSONArray findByDataSourceCode(String dataSourceCode);
	
	/**
	 * 根据给定的视图，参数，返回指定数据关键字的集合
	 * 该方法用于模型编辑时候内代间协作，主要是业务模型调用视图内字段、规则、预设值时需要以视图内的列内容形成下拉选择
	 * 
	 * @param dataViewEntity
	 * @return
	 */
	public JSONArray findByViewAndDataKey(DataViewEntity dataViewEntity, KuiperInvokeParams params, Principal principal, String columnCode, Object columnValue);

}
