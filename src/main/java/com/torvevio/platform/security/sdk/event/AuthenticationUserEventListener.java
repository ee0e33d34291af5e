package com.torvevio.platform.security.sdk.event;

import java.util.Set;

/**
 * Role lookup by account and subsystem only, with no request mapping information.
 */
public interface AuthenticationUserEventListener {

    /**
     * 根据第三方的对角色授权具体实现，获取当前登录用户所具备的所有角色列表，用于判断是否具备当前匿名访问权限
     *
     * @param tenantCode    租户编码
     * @param account       用户名
     * @return 角色编码列表
     */
    Set<String> onRequestRoleCodes(String tenantCode, String account);
}
