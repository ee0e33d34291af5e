package com.torvevio.platform.kuiper.starter.service.instances.imports;

import java.util.Map;

/**
 * process turns one imported record E into T, and execute then receives that T with the same
 * params map.
 */
public interface FormDetailsImportBoxProcess<T, E> {
	
	/**
	 * 具体的导入功能所实现的逻辑
	 * 
	 * @param param	当前导入记录
	 * @return	当前业务功能记录的id
	 */
	T process(E param, Map<String, Object> params, String side, String dataView);
	
	/**
	 * 该业务数据处理的流程处理器所启动的明细流程的启动方法
	 * 
	 */
	void execute(T param, Map<String, Object> params);
	
	/**
	 * 获取导入处理器的描述信息
	 * 
	 * @return 描述信息
	 */
	default String description() {
		return "";
	}
	
}
