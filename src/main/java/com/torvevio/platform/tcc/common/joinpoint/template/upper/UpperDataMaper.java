/*
 * Holds context data keyed by UpperType in a plain HashMap, so each type has at most one value and
 * adding again replaces the earlier one.
 */
package com.torvevio.platform.tcc.common.joinpoint.template.upper;

import java.util.HashMap;
import java.util.Map;

/**
 * 上下文配置服务提供器
 * 
 *
 */
public class UpperDataMaper {

	/**
	 * 上下文配置服务提供器
	 */
	private Map<UpperType, Object> upperDataMapping = new HashMap<>();

	public void addMapper(UpperType upperType, Object data) {
		upperDataMapping.put(upperType, data);
	}

	public Object getMapper(UpperType upperType) {
		// Returns null when nothing was added for the type.
		return upperDataMapping.get(upperType);
	}
}
