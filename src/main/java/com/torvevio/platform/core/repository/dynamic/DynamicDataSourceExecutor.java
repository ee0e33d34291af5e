/*
 * Contract for running SQL against the data source identified by a code.
 */
package com.torvevio.platform.core.repository.dynamic;

/**
 * com.torvevio.platform.core.repository.dynamic.DynamicDataSourceExecutor
 * 
 */
public interface DynamicDataSourceExecutor {
	void executeSQL(String dataSourceCode);
}
