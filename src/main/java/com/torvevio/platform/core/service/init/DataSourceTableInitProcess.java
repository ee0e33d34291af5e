/*
 * Refreshes the data-source tables and their fields through DataSourceTableService, in one
 * transaction, whenever init processes run.
 */
package com.torvevio.platform.core.service.init;

import com.torvevio.platform.common.service.init.InitProcessService;
import com.torvevio.platform.core.service.DataSourceTableService;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 数据源表及其字段初始化
 */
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
