/*
 * After a successful login, loads the authenticated account's user record, stamps its last login
 * time, attaches its roles, and writes the user back as a ResponseModel with code E0. It also
 * copies the session id and a persistence cookie value into plain response headers the client can
 * read, creating a session and a JSESSIONID cookie when this response is not already setting one.
 * If the authentication has no name or no user matches it, an E501 model is written and nothing is
 * updated.
 */
package com.torvevio.platform.rbac.security.starter.configuration;

import com.torvevio.platform.common.controller.model.ResponseCode;

import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.rbac.server.vo.UserVo;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.Transactional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * <b>功能：</b>登录成功后输出当前用户信息 <br>
 */
@Component("simpleAuthenticationSuccessHandler")
public class SimpleAuthenticationSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler implements HandleOutPut {

    /**
     * Supplies the user lookup and the last-login update; the UserVo it returns becomes the
     * response body.
     */
    @Autowired
    private UserService userService;
    @Autowired
    private RoleService roleService;

    /**
     * 设置登录用户相关信息
     *
     * @param request        http请求
     * @param response       http response实体
     * @param authentication 认证父类信息
     * @throws IOException      IOException异常
     * @throws ServletException ServletException异常
     */
    @Override
    @Transactional
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException, ServletException {
        String account = authentication.getName();
        // A blank name cannot be looked up, so the method stops here before calling any service.
        if (StringUtils.isBlank(account)) {
            ResponseModel result = new ResponseModel(new Date().getTime(), null, ResponseCode.E501, new IllegalAccessException("not found op user!"));
            this.writeResponse(response, result);
            return;
        }
        UserVo user = userService.findByAccount(account);
        if (user == null) {
            ResponseModel result = new ResponseModel(new Date().getTime(), null, ResponseCode.E501, new IllegalAccessException("not found op user!"));
            this.writeResponse(response, result);
            return;
        }
        // Updates the stored time by account, then sets the same time on the already loaded object
        // so the returned data shows this login without a second query.
        userService.updateLastloginTime(user.getAccount());
        user.setLastloginTime(new Date());

        // 查询用户的角色列表
        List<RoleVo> roles = roleService.findAllByUserId(user.getId());

        // 设置当前用户的角色
        user.setRoles(new HashSet<>(roles));
        //此处获取响应中已设置的持久化cookie和会话cookie
        Collection<String> setCookies = response.getHeaders("Set-Cookie");
        // Scans cookies already set on this response. Each value is the text between the first
        // '=' and the next ';', so attributes such as Path are dropped. The persistence value is copied into its
        // own header, and the JSESSIONID value into jsession.
        String jsession = null;
        if (setCookies != null) {
            for (String setCookie : setCookies) {
                // For the header "persistence=abc; Path=/", indexd is 11, the substring is "abc;
                // Path=/", and value is "abc". A header containing both names takes only this
                // branch.
                if (StringUtils.indexOf(setCookie, "persistence=") != -1) {
                    int indexd = setCookie.indexOf("=");
                    String value = StringUtils.substringBefore(setCookie.substring(indexd + 1), ";");
                    response.setHeader("persistence", value);
                } else if (StringUtils.indexOf(setCookie, "JSESSIONID=") != -1) {
                    int indexd = setCookie.indexOf("=");
                    String value = StringUtils.substringBefore(setCookie.substring(indexd + 1), ";");
                    jsession = value;
                }
            }
            // Set whenever getHeaders returns a collection, even if no cookie matched, so
            // cross-origin scripts can read these custom headers.
            response.setHeader("Access-Control-Expose-Headers", "JSESSIONID,persistence,Cookie");
        }

        // With no JSESSIONID in Set-Cookie, getSession() returns the current session or creates
        // one, and its id is sent in a new Secure, HttpOnly cookie.
        if (StringUtils.isBlank(jsession)) {
            HttpSession session = request.getSession();
            jsession = session.getId();
            Cookie cookie = new Cookie("JSESSIONID", jsession); // 新建Cookie
            cookie.setSecure(true);
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
        }
        // Set on both paths, so the client always receives the session id as a readable header.
        response.setHeader("JSESSIONID", jsession);
        ResponseModel result = new ResponseModel(new Date().getTime(), null, ResponseCode.E0, null);
        // The user carries the roles and login time set above.
        result.setData(user);
        this.writeResponse(response, result);
    }
}
