package com.torvevio.platform.formengine.starter.repository.dynamic;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 动态数据源自定义处理类
 *
 */
public interface DynamicDataSourceCustomRepository {

	/**
	 * 执行查询sql，并返回查询页面的数据
	 *
	 * @param dataSourceCode 数据源唯一编码
	 * @param params 执行参数
	 * @param pageable 分页信息
	 * @return 分页的查询数据
	 */
	Page<JSONArray> executeQuery(String dataSourceCode, KuiperInvokeParams params, Pageable pageable);

	/**
	 * 执行查询sql，并返回查询数据
	 *
	 * @param dataSourceCode 数据源唯一编码
	 * @param params 执行参数
	 * @return 查询数据
	 */
	JSONArray executeQuery(String dataSourceCode, KuiperInvokeParams params);

}
