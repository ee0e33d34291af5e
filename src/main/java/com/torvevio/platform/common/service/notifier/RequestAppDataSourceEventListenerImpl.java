/*
 * Supplies app codes to the data source event adapter: the current app code from TenantUtils, or
 * the configured default app code when that one is blank.
 */
package com.torvevio.platform.common.service.notifier;

import com.torvevio.platform.common.configuration.SimpleTenantProperties;
import com.torvevio.platform.common.util.tenant.TenantUtils;
import com.torvevio.platform.datasource.event.RequestAppDataSourceEventAdapter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Event: RequestAppDataSourceEvent<br/>
 * Listener: 实现动态数据源的获取
 */
@Component
public class RequestAppDataSourceEventListenerImpl extends RequestAppDataSourceEventAdapter{
    
    @Autowired
    private SimpleTenantProperties simpleTenantProperties;

    @Override
    public String onRequestAppCode() {
        String appCode = TenantUtils.getAppCode();
        
        // Blank covers null, empty and whitespace-only codes, so each of them falls back to the
        // configured default.
        if(StringUtils.isBlank(appCode)) {
            return simpleTenantProperties.getDefaultAppCode();
        }
        
        return appCode;
    }

    @Override
    public String onRequestDefaultAppCode() {
        // Always the configured default, whatever the current app code is.
        return simpleTenantProperties.getDefaultAppCode();
    }
    


}
