/*
 * Supplies the application code for remote requests, preferring the one TenantUtils reports and
 * otherwise the default from SimpleTenantProperties.
 */
package com.torvevio.platform.core.service.notifier;

import com.torvevio.platform.common.configuration.SimpleTenantProperties;
import com.torvevio.platform.common.event.RequestAppCodeEventListener;
import com.torvevio.platform.common.util.tenant.TenantUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 远程请求时传递的应用编码
 */
@Component
public class RequestAppCodeEventListenerListenerImpl implements RequestAppCodeEventListener {

    @Autowired
    private SimpleTenantProperties simpleTenantProperties;

    /**
     * 此方法用于获取当前线程中的应用编码，为空时返回默认应用编码
     *
     * @return 应用编码
     */
    @Override
    public String onRequestAppCode() {
        String appCode = TenantUtils.getAppCode();
        // isBlank treats null, empty and whitespace-only codes alike, so any of them falls back to
        // the configured default.
        if (StringUtils.isBlank(appCode)) {
            return simpleTenantProperties.getDefaultAppCode();
        }
        return appCode;
    }

    @Override
    public String onRequestDefaultAppCode() {
        // Ignores any code TenantUtils holds, unlike onRequestAppCode.
        return simpleTenantProperties.getDefaultAppCode();
    }

}
