/*
 * Declares the custom dataset query contract, keyed by a data source code: one overload returns a
 * Page of JSON arrays for a given Pageable, the other a single unpaged JSONArray.
 */
package com.torvevio.platform.core.repository.dynamic;

import com.alibaba.fastjson.JSONArray;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * @class DynamicDataSourceCustomRepository
 * @description 数据集服务信息自定义方法
 */
public interface DynamicDataSourceCustomRepository {
	/**
	 * @description 根据数据源编码以及参数查询唯一服务数据信息
	 * @param code
	 * @return
	 */
	public Page<JSONArray> executeQuery(String code, Pageable pageable);

	public JSONArray executeQuery(String dataSourceCode);
}
