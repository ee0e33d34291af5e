/*
 * Holds per-thread tenant values in one map that each thread gets lazily on first access; typed
 * accessors wrap get and set under fixed underscore-prefixed keys. Values set on one thread are
 * invisible to others, including threads started from it.
 */
package com.torvevio.platform.common.util.tenant;

import com.torvevio.platform.common.vo.AbstractTenantInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前线程的租户上下文：应用编码、租户编码、域名、应用类型以及其他按键存放的信息
 */
public class TenantContextHolder {

    private static final String APP_KEY = "_app";

    private static final String TENANT_KEY = "_tenant";

    private static final String DOMAIN_KEY = "_domain";

    private static final String APP_TYPE_KEY = "_appType";

    private static final String TENANT_INFO_KEY = "_tenantInfo";

    /**
     * Pooled threads keep their map between tasks, so clean must run when a request ends or the
     * next task sees the previous tenant.
     */
    private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    protected TenantContextHolder() {

    }

    public static Object get(String key) {
        return CONTEXT.get().get(key);
    }

    public static void set(String key, Object value) {
        CONTEXT.get().put(key, value);
    }

    public static String getApp() {
        // The typed getters throw ClassCastException if the generic set stored another type under
        // the same key.
        return (String) get(APP_KEY);
    }

    public static void setApp(String app) {
        set(APP_KEY, app);
    }

    public static String getTenant() {
        return (String) get(TENANT_KEY);
    }

    public static void setTenant(String tenant) {
        set(TENANT_KEY, tenant);
    }

    public static String getDomain() {
        return (String) get(DOMAIN_KEY);
    }

    public static void setDomain(String domain) {
        set(DOMAIN_KEY, domain);
    }

    public static Integer getAppType() {
        return (Integer) get(APP_TYPE_KEY);
    }

    public static void setAppType(Integer appType) {
        set(APP_TYPE_KEY, appType);
    }

    /**
     * 存放租户业务信息，与TenantUtils.getTenantInfo()读取的键一致
     */
    public static void setTenantInfo(AbstractTenantInfo tenantInfo) {
        set(TENANT_INFO_KEY, tenantInfo);
    }

    /**
     * 清除当前线程的全部租户上下文
     */
    public static void clean() {
        CONTEXT.remove();
    }
}
