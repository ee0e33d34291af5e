/*
 * Finishes a successful login by stamping the account's last login time, loading the user with its
 * positions and main position, and writing that user as an E0 JSON body. On the way it finds the
 * session id: first from a JSESSIONID Set-Cookie header already on the response, otherwise from
 * the HTTP session. It copies that id into a JSESSIONID response header so client script can read
 * it. A persistence cookie value, when present, is copied the same way into a persistence header.
 * Each exit writes the body itself, and the parent's saved-request redirect is never called.
 */
package com.torvevio.platform.rbac.security.starter.handle;

import com.torvevio.platform.common.controller.model.ResponseCode;
import com.torvevio.platform.common.controller.model.ResponseModel;
import com.torvevio.platform.user.common.service.position.PositionService;
import com.torvevio.platform.user.common.service.user.UserService;
import com.torvevio.platform.user.common.vo.PositionVo;
import com.torvevio.platform.user.common.vo.UserVo;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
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
import org.springframework.util.CollectionUtils;

/**
 * 登录成功后输出当前用户信息及会话标识
 */
public class SimpleAuthenticationSuccessHandler
    extends SavedRequestAwareAuthenticationSuccessHandler
    implements HandleOutPut {
  @Autowired
  private UserService userService;
  @Autowired
  private PositionService positionService;

  @Transactional
  @Override
  public void onAuthenticationSuccess(HttpServletRequest request,
                                      HttpServletResponse response,
                                      Authentication authentication)
      throws IOException, ServletException {
    //更新最后登录时间
    String account = authentication.getName();
    // A blank principal name ends the login with E501 before any user data is read or written.
    if (StringUtils.isBlank(account)) {
      ResponseModel result = new ResponseModel(
          new Date().getTime(),
          null,
          ResponseCode.E501,
          new IllegalAccessException("not found op user!"));
      this.writeResponse(response, result);
      return;
    }
    // Runs before the lookup, so the timestamp is updated even when findByAccount then returns
    // null.
    this.userService.updateLastloginTime(account);
    //查询用户及其岗位信息
    UserVo user = this.userService.findByAccount(account);
    if (user == null) {
      ResponseModel result = new ResponseModel(
          new Date().getTime(),
          null,
          ResponseCode.E501,
          new IllegalAccessException("not found op user!"));
      this.writeResponse(response, result);
      return;
    }
    List<PositionVo> positionVos = this.positionService.findByUserId(user.getId());
    if (!CollectionUtils.isEmpty(positionVos)) {
      // The LinkedHashSet keeps the order the service returned and drops repeated entries. An
      // empty or null list leaves positions as they were.
      user.setPositions(Sets.newLinkedHashSet(positionVos));
    }
    PositionVo positionVo = this.positionService.findMainPositionByUserId(user.getId());
    if (positionVo != null) {
      user.setMainPosition(positionVo.getId());
    }
    //获取session id
    Collection<String> setCookies = response.getHeaders("Set-Cookie");
    String jsession = null;
    if (setCookies != null) {
      for (String setCookie : setCookies) {
        // Example: 'persistence=abc; Path=/' takes the text after the first '=' up to the first
        // ';', giving abc. The continue means a header that mentions both names is handled as
        // persistence only.
        if (StringUtils.indexOf(setCookie, "persistence=") != -1) {
          int indexd = setCookie.indexOf('=');
          String value = StringUtils.substringBefore(setCookie.substring(indexd + 1), ";");
          response.setHeader("persistence", value);
          continue;
        }
        if (StringUtils.indexOf(setCookie, "JSESSIONID=") != -1) {
          int indexd = setCookie.indexOf('=');
          String value = StringUtils.substringBefore(setCookie.substring(indexd + 1), ";");
          jsession = value;
        }
      }
      // Set whenever getHeaders returns a collection, even an empty one, so the browser may expose
      // the custom headers.
      response.setHeader("Access-Control-Expose-Headers", "JSESSIONID,persistence,Cookie");
    }
    // No JSESSIONID Set-Cookie was found, so getSession() creates a session if none exists, and
    // its id is issued as a Secure, HttpOnly cookie.
    if (StringUtils.isBlank(jsession)) {
      HttpSession session = request.getSession();
      jsession = session.getId();
      Cookie cookie = new Cookie("JSESSIONID", jsession);
      cookie.setSecure(true);
      cookie.setHttpOnly(true);
      response.addCookie(cookie);
    }

    // Sent on every successful login, whichever of the two sources supplied the id.
    response.setHeader("JSESSIONID", jsession);

    //直接输出响应值
    ResponseModel result = new ResponseModel(
        new Date().getTime(),
        null,
        ResponseCode.E0,
        null);
    result.setData(user);
    this.writeResponse(response, result);
  }
}
