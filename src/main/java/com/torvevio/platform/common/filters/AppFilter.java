/*
 * Rejects a request unless its app header and domain header check out, and otherwise stores the
 * app code, domain and app type in TenantContextHolder for the rest of the chain. The app header
 * carries Base64-encoded JSON with tenantCode and a tenantDomains array, and the domain header
 * carries a Base64-encoded domain that must equal one entry's domain. Any exception, including one
 * thrown further down the chain, is logged and answered with an E702 JSON body, and the holder is
 * cleared afterwards. The listener decides through shouldNotFilter which requests skip all of
 * this.
 */
package com.torvevio.platform.common.filters;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.event.RequestTenantInfoEventListener;
import com.torvevio.platform.common.util.JsonUtils;
import com.torvevio.platform.common.util.tenant.TenantContextHolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 用来判断请求时携带商家注册信息，没有数据就直接报错
 *
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
public final class AppFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(AppFilter.class);

    /**
     * app编码
     */
    @Value("${empower.app.key:tenant}")
    private String appKey;

    /**
     * 域名编码
     */
    @Value("${empower.domain.key:domain_source}")
    private String domainKey;

    @Autowired
    private RequestTenantInfoEventListener tenantRequestEventListener;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        try {

            // 取出当前商家的账户信息
            HttpServletRequest req = request;
            // Header names come from empower.app.key and empower.domain.key, which default to
            // tenant and domain_source.
            String securityData = req.getHeader(appKey);
            String securityDomain = req.getHeader(domainKey);

            Validate.notBlank(securityData, "网关信息为空，请检查！");

            // Malformed Base64 makes the decoder throw IllegalArgumentException, which the catch
            // answers like any failed Validate call.
            JSONObject jsonData = JSON.parseObject(decodeBase64(securityData));

            Validate.notNull(jsonData, "网关信息解密错误，请检查！");

            String appCode = jsonData.getString("tenantCode");

            // Decoding happens before the blank check, so a missing domain header throws
            // NullPointerException here instead of reaching the message below; if that exception
            // has no message, write uses its default text.
            String domain = decodeBase64(securityDomain);

            Validate.notBlank(appCode, "网关信息不全，请检查！");
            Validate.notBlank(domain, "当前请求源域名不全，请检查！");

            JSONArray tenantDomains = jsonData.getJSONArray("tenantDomains");

            Validate.notEmpty(tenantDomains, "网关域信息不能为空，请检查！");

            Integer appType = null;

            // The first entry whose domain equals the request domain supplies appType; with no
            // match appType stays null and the check below fails.
            for (int index = 0; index < tenantDomains.size(); index++) {

                JSONObject tenantDomain = tenantDomains.getJSONObject(index);

                Validate.notNull(tenantDomain, "网关域信息不能为空，请检查！");

                if (StringUtils.equals(domain, tenantDomain.getString("domain"))) {

                    appType = tenantDomain.getInteger("appType");

                    break;
                }
            }

            Validate.notNull(appType, "应用类型不能为空，请检查！");

            log.debug("当前登录经销商编号:{}", appCode);

            // 如果存在相关的参数信息,设置一下
            TenantContextHolder.setDomain(domain);
            TenantContextHolder.setApp(appCode);
            TenantContextHolder.setAppType(appType);

            filterChain.doFilter(request, response);
        } catch (Exception e) {
            log.error(e.getMessage(), e);

            write(response, e.getMessage());
        } finally {
            // Runs after every request, whether it passed or failed.
            TenantContextHolder.clean();
        }
    }

    /**
     * 远程调用指定这个URL地址是不处理的
     *
     * @param request 请求参数
     */
    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {

        // The listener's answer is returned unchanged: true skips this filter.
        if (!tenantRequestEventListener.shouldNotAppFilter(request)) {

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

        // A blank message, including null from an exception without one, is replaced by a fixed
        // app-code error text; both branches use E702 and the current time.
        if (StringUtils.isBlank(msg)) {

            ResponseModel result = new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E702, new IllegalAccessException("app信息编码错误，请检查网关信息！"));

            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(JsonUtils.obj2JsonString(result));

        } else {

            ResponseModel result = new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E702, new IllegalAccessException(msg));

            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(JsonUtils.obj2JsonString(result));

        }
    }

    /**
     * base64解码
     *
     * @param data
     * @return
     */
    private String decodeBase64(String data) {
        // Uses the standard Base64 alphabet and reads the bytes as UTF-8.
        return new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
    }
}
