package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;
import com.torvevio.platform.kuiper.starter.service.instances.imports.FormDetailsImportBoxProcess;

import java.util.Map;

/**
 * Runs an import for a record that has already been built. The process is typed Object, Object, so
 * any processor can be passed in.
 */
public interface FormDetailsImportBoxTaskService {
	
	/**
	 * 真正执行导入信息的方法
	 * 
	 * @param imports	{@link FormDetailsImportBoxEntity}
	 * @param process	{@link FormDetailsImportBoxProcess}
	 * @param account	操作者
	 */
	void importProcess(FormDetailsImportBoxEntity imports, FormDetailsImportBoxProcess<Object, Object> process, String account, Map<String, Object> params);
}
