/*
 * Contract for a component that builds an AbstractTenantInfo from the HTTP request and response,
 * and decides per request whether the tenant and app filtering is skipped.
 */
package com.torvevio.platform.common.event;

import com.torvevio.platform.common.vo.AbstractTenantInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 租户信息构建服务
 *
 */
public interface RequestTenantInfoEventListener {

    /**
     * 构建租户数据
     *
     * @param request
     * @param response
     * @return
     */
    public AbstractTenantInfo onBuildTenantInfo(HttpServletRequest request, HttpServletResponse response);

    boolean shouldNotTenantInfoFilter(HttpServletRequest request);

    boolean shouldNotAppFilter(HttpServletRequest request);
}
