/*
 * Static accessors for the current tenant context. Most methods forward straight to
 * TenantContextHolder. getTenantCode differs: when the holder gives a blank code, it falls back to
 * the default tenant code in the SimpleTenantProperties bean from the Spring application context.
 */
package com.torvevio.platform.common.util.tenant;

import com.torvevio.platform.common.configuration.SimpleTenantProperties;
import com.torvevio.platform.common.util.ApplicationContextUtils;
import com.torvevio.platform.common.vo.AbstractTenantInfo;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

public class TenantUtils {
    
    /**
     * Protected, so only subclasses and classes in this package can construct it, and every member
     * is static.
     */
    protected TenantUtils() {
        
    }
    
    /**
     * 获取租户业务通用信息
     * @return
     */
    public static AbstractTenantInfo getTenantInfo() {
        // A null value gives null; any other type stored under this key throws ClassCastException.
        return (AbstractTenantInfo) TenantContextHolder.get("_tenantInfo");
    }
    
    /**
     * <p>
     * Method: getAppCode
     * </p>
     * <p>
     * Description:
     *      获取当前应用编码
     * </p>
     * @return
     *      当前应用编码          
     */
    public static String getAppCode() {
        return TenantContextHolder.getApp();
    }
    
    /**
     * 获取当前应用的域名
     * @return
     */
    public static String getDomain() {
        return TenantContextHolder.getDomain();
    }
    
    /**
     * 获取应用类型
     * @return
     */
    public static Integer getAppType() {
        return TenantContextHolder.getAppType();
    }
    
    /**
     * <p>
     * Method: getTenantCode
     * </p>
     * <p>
     * Description:
     *      获取当前租户编号
     * </p>
     * @return
     *      当前租户编号         
     */
    public static String getTenantCode() {
        String tenantCode = TenantContextHolder.getTenant();
        
        // A null, empty or whitespace-only tenant code triggers the fallback to the configured
        // default.
        if(StringUtils.isBlank(tenantCode)) {
            ApplicationContext applicationContext = ApplicationContextUtils.getApplicationContext();
            // Without an application context the default cannot be looked up, so null is returned.
            if(applicationContext == null) {
                return null;
            }
            // getBean throws rather than returning null when no SimpleTenantProperties bean is
            // registered.
            SimpleTenantProperties simpleTenantProperties = applicationContext.getBean(SimpleTenantProperties.class);            
            return simpleTenantProperties.getDefaultTenantCode();
        }
        
        return tenantCode;
    }

}
