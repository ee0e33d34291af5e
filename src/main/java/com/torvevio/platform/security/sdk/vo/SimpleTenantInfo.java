package com.torvevio.platform.security.sdk.vo;

import com.torvevio.platform.common.vo.AbstractTenantInfo;

/**
 * A concrete type for AbstractTenantInfo; it can carry the current app code.
 */
public class SimpleTenantInfo extends AbstractTenantInfo {

    private static final long serialVersionUID = -2176040575207658553L;

    /**
     * 应用编码
     */
    private String appCode;

    public SimpleTenantInfo() {
    }

    public SimpleTenantInfo(String appCode) {
        this.appCode = appCode;
    }

    public String getAppCode() {
        return appCode;
    }
}
