/*
 * Spring component, registered under an explicit bean name, that implements both executeQuery
 * overloads of the dataset custom repository interface, the paged one returning Page of JSONArray
 * and the unpaged one a JSONArray.
 */
package com.torvevio.platform.core.repository.dynamic;

import com.alibaba.fastjson.JSONArray;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * @class DynamicDataSourceCustomRepositoryImpl
 * @description 数据集自定义方法实现
 */
@Component(value = "DynamicDataSourceCustomRepositoryImpl")
public class DynamicDataSourceCustomRepositoryImpl implements DynamicDataSourceCustomRepository {

	@Override
	public Page<JSONArray> executeQuery(String dataSourceCode, Pageable pageable) {
		return null;
	}

	@Override
	public JSONArray executeQuery(String dataSourceCode) {
		return null;
	}

}
