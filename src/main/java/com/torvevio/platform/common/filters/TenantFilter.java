/*
 * Asks the RequestTenantInfoEventListener to build tenant info from the request, and when it
 * returns one, stores it in TenantContextHolder under _tenantInfo before continuing the chain. A
 * RuntimeException from building or from downstream is logged and answered with an E601 JSON body,
 * and the holder is cleared in every case. The class is annotated with the lowest precedence, the
 * opposite of AppFilter's highest.
 */
package com.torvevio.platform.common.filters;

import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.event.RequestTenantInfoEventListener;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.platform.common.vo.AbstractTenantInfo;

import java.io.IOException;
import java.util.Date;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 解析租户信息并存入租户上下文
 *
 */
@Order(Ordered.LOWEST_PRECEDENCE)
public final class TenantFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(TenantFilter.class);

    @Autowired
    private RequestTenantInfoEventListener tenantRequestEventListener;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        try {

            // 构建经销商租户信息,允许重写
            AbstractTenantInfo tenantInfo = tenantRequestEventListener.onBuildTenantInfo(request, response);

            // 如果存在相关的参数信息,设置一下
            if (tenantInfo != null) {
                // A null result leaves _tenantInfo unset, and the chain still proceeds.
                TenantContextHolder.set("_tenantInfo", tenantInfo);
            }

            filterChain.doFilter(request, response);

        } catch (RuntimeException e) {
            // Only runtime exceptions are caught; ServletException and IOException from the chain
            // propagate, unlike in AppFilter.
            log.error(e.getMessage(), e);

            write(response, e.getMessage());
        } finally {
            TenantContextHolder.clean();
        }

    }

    /**
     * 远程调用指定这个URL地址是不处理的
     *
     * @param request 请求参数
     */
    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {

        // The listener's answer is returned as is; true skips tenant parsing for the request.
        if (!tenantRequestEventListener.shouldNotTenantInfoFilter(request)) {
            return false;
        }

        return true;
    }

    /**
     * 输出响应值
     *
     * @param response
     * @param msg
     * @throws IOException
     */
    private void write(HttpServletResponse response, String msg) throws IOException {

        // Falls back to a fixed dealer-info error message when the exception has none; E601 is
        // used either way.
        if (StringUtils.isBlank(msg)) {

            ResponseModel result = new ResponseModel(new Date().getTime(), null, ResponseCode.E601, new IllegalAccessException("经销商信息错误,请检查！"));

            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(JsonUtils.obj2JsonString(result));

        } else {

            ResponseModel result = new ResponseModel(new Date().getTime(), null, ResponseCode.E601, new IllegalAccessException(msg));

            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(JsonUtils.obj2JsonString(result));

        }
    }
}
