/*
 * Starts environment initialisation for every app. It gathers the app codes of the data sources
 * returned by findByTstatus, adds the configured default app code when that option is on, and
 * hands each code to the asynchronous per-app task.
 */
package com.torvevio.platform.core.service.init;

import com.torvevio.platform.common.configuration.SimpleTenantProperties;
import com.torvevio.platform.datasource.entity.AppDataSource;
import com.torvevio.platform.datasource.service.AppDataSourceService;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class InitProcessEnvironmentHandle {
    @Autowired
    private SimpleTenantProperties simpleTenantProperties;
    @Autowired
    private InitProcessEnvironmentForAppCodeTask initProcessEnvironmentForAppCodeTask;
    @Autowired
    private AppDataSourceService appDataSourceService;

    public void initAll() {

        List<AppDataSource> appDataSources = appDataSourceService.findByTstatus();
        // Turns a null or empty result into an empty list, so the stream below still works and
        // only the default app code is started, if that option is enabled.
        if(CollectionUtils.isEmpty(appDataSources)){
            appDataSources = Lists.newArrayList();
        }
        // Collecting into a set drops duplicate app codes, so an app with several data sources is
        // started once, and adding a default code that is already present changes nothing.
        Set<String> appCodes = appDataSources.stream().map(AppDataSource::getAppCode).collect(Collectors.toSet());
        if (this.simpleTenantProperties.getIncludeDefaultAppcode()) {
            String defaultAppCode = this.simpleTenantProperties.getDefaultAppCode();
            appCodes.add(defaultAppCode);
        }

        for (String appCode : appCodes) {
            // Through the async proxy each call returns without waiting, so initAll can finish
            // before any app's initialisation does.
            initProcessEnvironmentForAppCodeTask.init(appCode);
        }
    }

    public void initForAppCode(String appCode) {

    }

    public void initForTenantCode(String appCode, String tenantCode) {

    }
}
