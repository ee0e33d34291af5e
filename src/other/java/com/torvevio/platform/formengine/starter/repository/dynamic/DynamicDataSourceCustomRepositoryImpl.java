/*
 * Spring bean implementing the paged and unpaged query contract of
 * DynamicDataSourceCustomRepository for a data source code and its invoke params.
 */
package com.torvevio.platform.formengine.starter.repository.dynamic;

import com.alibaba.fastjson.JSONArray;
import com.torvevio.platform.formengine.starter.service.proxy.model.KuiperInvokeParams;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * The explicit bean name lets injection points select this implementation by qualifier.
 */
@Component("DynamicDataSourceCustomRepositoryImpl")
public class DynamicDataSourceCustomRepositoryImpl implements DynamicDataSourceCustomRepository {

	@Override
	public Page<JSONArray> executeQuery(String dataSourceCode, KuiperInvokeParams params, Pageable pageable) {
		return null;
	}

	@Override
	public JSONArray executeQuery(String dataSourceCode, KuiperInvokeParams params) {
		return null;
	}

}
