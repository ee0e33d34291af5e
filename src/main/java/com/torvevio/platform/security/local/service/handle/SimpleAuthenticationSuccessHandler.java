/*
 * Handles a successful login by reading the LoginDetails carried in the authentication, putting
 * the tenant code into TenantContextHolder and then notifying the optional
 * AuthenticatedEventListener. It then works out the session id, taking it from a JSESSIONID
 * Set-Cookie header already on the response or, failing that, from the HttpSession. The id goes
 * back to the client as a JSESSIONID response header. A JSON body holding the account, phone,
 * tenant code, username and role names is written through writeResponse from HandleOutPut.
 */
package com.torvevio.platform.security.local.service.handle;

import com.alibaba.fastjson.JSONObject;
import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.common.util.tenant.TenantContextHolder;
import com.torvevio.platform.security.sdk.event.AuthenticatedEventListener;
import com.torvevio.platform.security.sdk.vo.LoginDetails;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.util.CollectionUtils;

/**
 * 登录成功之后的处理器
 * 对session中增加信息
 * 
 */
public class SimpleAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler implements HandleOutPut {

    /**
     * Optional bean; when none is present the listener call below is skipped.
     */
    @Autowired(required = false)
    private AuthenticatedEventListener authenticatedEventListener;

    /**
     * 将本地线程变量添加上租户信息
     * 将用户信息返回给客户端
     * 
     */
    @Transactional
    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // Details must be LoginDetails; any other details type fails here with a
        // ClassCastException.
        LoginDetails loginDetails = (LoginDetails) authentication.getDetails();
        String tenantCode = loginDetails.getTenantCode();
        TenantContextHolder.setTenant(tenantCode);
        if(authenticatedEventListener != null) {
        	authenticatedEventListener.onAuthenticationSuccess(loginDetails, authentication);
        }
        //return SessionID 根据不同的协议带回给用户
        Collection<String> setCookies = response.getHeaders("Set-Cookie");
        // Stays null unless a JSESSIONID Set-Cookie header is found, and a null or blank value
        // sends control to the session fallback below.
        String jsession = null;
        if(setCookies != null) {
        	for (String setCookie: setCookies) {
        		// persistence is checked first, so a header holding both names is treated as
        		// persistence. The value is the text between the first '=' and the next ';', e.g.
        		// "persistence=abc; Path=/" gives "abc".
        		if(StringUtils.indexOf(setCookie, "persistence=") != -1) {
        			//设置信任cooies消息
        			int indexd = setCookie.indexOf('=');
        			String value = StringUtils.substringBefore(setCookie.substring(indexd + 1), ";");
        			// Puts the persistence cookie value into a plain response header as well.
        			response.setHeader("persistence", value);
        		} else if(StringUtils.indexOf(setCookie, "JSESSIONID=") != -1) {
        			//提取JSESSIONID
                	int indexd = setCookie.indexOf('=');
                	String value = StringUtils.substringBefore(setCookie.substring(indexd + 1), ";");
                	jsession = value;
                }
        	}
        	// Lets cross-origin scripts read these headers; it is only set when getHeaders
        	// returned a non-null collection.
        	response.setHeader("Access-Control-Expose-Headers", "JSESSIONID,persistence,Cookie");
        }
        // For example, a response with no JSESSIONID Set-Cookie header gets a session id from the
        // HttpSession here, plus a new cookie carrying it; tenantCode is stored in the session
        // only in this branch.
        if(StringUtils.isBlank(jsession)) {
        	// getSession() creates a session when the request has none, so an id is always
        	// available.
        	HttpSession session = request.getSession();
        	jsession = session.getId();
            Cookie cookie = new Cookie("JSESSIONID", jsession);
            //设置信任cooies消息
            cookie.setSecure(true);
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
            //在session中存储tenant code
        	session.setAttribute("tenantCode", tenantCode);
    	}
        //添加返回头信息
        response.setHeader("JSESSIONID", jsession);
        // Success result with code E0; its data is filled in below.
        ResponseModel result = new ResponseModel(System.currentTimeMillis(), null, ResponseCode.E0, null);
        JSONObject resultJson = new JSONObject();
        // Remains null when there are no authorities, so "roles" is written as null in the JSON.
        String[] roles = null;
        Collection<? extends GrantedAuthority> authoritys = authentication.getAuthorities();
        if(!CollectionUtils.isEmpty(authoritys)) {
        	//返回给前端的数据，不需要区分租户角色还是全局角色
        	roles = authoritys.stream().map(GrantedAuthority::getAuthority).toArray(String[]::new);
        }
        resultJson.put("account", loginDetails.getAccount());
        resultJson.put("phone", loginDetails.getPhone());
        resultJson.put("tenantCode", loginDetails.getTenantCode());
        resultJson.put("username", loginDetails.getUsername());
        resultJson.put("roles", roles);
        result.setData(resultJson);
        writeResponse(response, result);
    }

}
