/*
 * Runs the data source table refresh as a startup step: doProcess returns true on every call, and
 * init delegates to the table service's refresh inside a javax.transaction transaction.
 */
package com.torvevio.platform.kuiper.starter.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.kuiper.starter.service.DataSourceTableService;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("DataSourceTableInitProcess")
public class DataSourceTableInitProcess implements InitProcessService {
	@Autowired
	private DataSourceTableService dataSourceTableService;

	@Override
	public boolean doProcess() {
		return true;
	}

	@Override
	@Transactional
	public void init() {
		dataSourceTableService.refresh();
	}


}
