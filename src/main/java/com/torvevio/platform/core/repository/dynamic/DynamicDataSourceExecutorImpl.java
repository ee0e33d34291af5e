/*
 * Spring bean whose executeSQL is dispatched via @Async to the executor named dynamicExecutor, so
 * the caller returns without waiting for it.
 */
package com.torvevio.platform.core.repository.dynamic;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * com.torvevio.platform.core.repository.dynamic.DynamicDataSourceExecutorImpl
 *
 */
@Component("DynamicDataSourceExecutorImpl")
public class DynamicDataSourceExecutorImpl implements DynamicDataSourceExecutor {

	@Override
	@Async("dynamicExecutor")
	public void executeSQL(String dataSourceCode) {
	}
}
