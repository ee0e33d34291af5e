/*
 * Contract for a bean that returns one page of export rows of type T, given paging, an optional
 * data view, a field list, optional conditions and caller params.
 */
package com.torvevio.platform.kuiper.starter.service.instances.imports;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface FormDetailsExportBoxProcess<T> {

	/**
	 * 具体的导出功能所实现的分页方法
	 * 
	 * @param pageable
	 * @param dataView
	 * @param fields
	 * @param params
	 * @return
	 */
	Page<T> exportProcess(Pageable pageable, Optional<String> dataView, JSONArray fields,
			Optional<JSONArray> conditions, Map<String, Object> params);
	
	/**
	 * Implementations that do not override this report an empty description.
	 */
	default String description() {
		return "";
	}

}
