/*
 * Collects the app codes of the data sources returned by findByTstatus, optionally adds the
 * configured default app code, and starts one initialization task per distinct code. The two empty
 * hooks are not called by initAll.
 */
package com.torvevio.platform.common.service.init;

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

    /**
     * 启动时需要根据appcode初始化环境的服务可以重写此方法
     */
    public void initForAppCode(String appCode) {

    }

    /**
     * 启动时需要根据tenant_code初始化环境的服务可以重写此方法
     */
    public void initForTenantCode(String appCode, String tenantCode) {

    }

    /**
     * 初始化环境
     */
    public void initAll() {
        //获取appDateSource数据源用于获取appcode
        List<AppDataSource> appDataSources = appDataSourceService.findByTstatus();
        // A null or empty result becomes an empty list, so only the default code, if enabled, gets
        // initialized.
        if (CollectionUtils.isEmpty(appDataSources)) {
            appDataSources = Lists.newArrayList();
        }
        // The Set drops duplicates, so each code starts once even if several data sources share it
        // or it equals the default.
        Set<String> appCodes = appDataSources.stream().map(o -> o.getAppCode()).collect(Collectors.toSet());
        // 如果启动环境适用于 默认的app编码，也初始化
        if (simpleTenantProperties.getIncludeDefaultAppcode()) {
            String defaultAppCode = simpleTenantProperties.getDefaultAppCode();
            appCodes.add(defaultAppCode);
        }

        for (String appCode : appCodes) {
            initProcessEnvironmentForAppCodeTask.init(appCode);
        }
    }
}
