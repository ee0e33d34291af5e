/*
 * Handles the login endpoints under /v1/formengine/security. After a successful login,
 * loginSuccess loads the account and its roles through UserService and RoleService. It copies the
 * persistence and JSESSIONID cookie values from the response's Set-Cookie headers into plain
 * response headers, makes sure a session cookie exists, and records the login time. checkLogin
 * reads the user name from Spring Security's thread-bound context, and loginFail always returns an
 * error result. No state is kept between calls except the injected services.
 */
package com.torvevio.platform.formengine.starter.controller;

import com.torvevio.platform.formengine.starter.controller.model.ResponseModel;
import com.torvevio.platform.rbac.server.service.RoleService;
import com.torvevio.platform.rbac.server.service.UserService;
import com.torvevio.platform.rbac.server.vo.RoleVo;
import com.torvevio.platform.rbac.server.vo.UserVo;

import io.swagger.annotations.ApiOperation;

import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表单引擎模块登录认证控制器
 */
@RestController
@RequestMapping(value = "/v1/formengine/security")
public class SecurityController extends BaseController {
	@Autowired
	private UserService userService;
	@Autowired
	private RoleService roleService;

	@ApiOperation("当登陆成功后，默认跳转到这个URL，并且返回登录成功后的用户基本信息"
			+ "一旦登录成功，服务端将会向客户端返回两个重要属性：" + "<br>"
			+ "1、SESSION属性：该属性可保证从最后一次服务器请求开始的30分钟内登录信息有效(前提是服务节点没有重启)" + "<br>"
			+ "2、persistence属性：该属性可保证从最后一次登录操作开始的100天内登录信息有效(前提是服务节点没有重启)" + "<br>"
			+ "客户端应该至少保证在进行HTTP请求时，向服务器传递persistence属性。但为了保证服务端业务处理性能，应该两个属性都进行传递。"
			+ "<br><b>请注意：正常情况下SESSION属性可能发生变化，一旦变化客户端应该向服务端传递最新的SESSION属性</b>"
			+ "</p>"
			+ "一旦登录成功或者通过persistence自动重登录成功后，服务端将通过以下两种方式向客户端返回新的SESSION属性和persistence属性："
			+ "<br>" + "1、http response的header信息中，将携带。" + "类似于：" + "persistence ="
			+ "YWRtaW46MTUxNDUxNzA4MjYzNjplYzI0OTFlYWEyNDhkZmIyZWIyNjNjODc3YzM2M2Q0MA" + " 和 SESSION ="
			+ "54fd02c7-4067-43c9-94f8-5f6e474cd858" + "<br>"
			+ "2、http response的cookies信息中，将携带。（此种方式是推荐使用的方式）"
			+ "<br><b>注意：以上描述只限于登录成功后的返回信息，并不是说每一次业务请求操作，服务端都会向客户端这样返回SESSION属性和persistence属性</b>"
			+ "</p>" + "为了保证服务端能够正确识别到客户端已登录的用户权限信息，在正常的前端请求过程中，每一次客户端的请求都需要向服务端发送SESSION属性（非必要，但推荐）和persistence属性"
			+ "<br>" + "客户端可以使用以下方式，向服务端发送SESSION属性和persistence属性："
			+ "<br>1、直接使用http request的cookies发送。（此种方式是推荐使用的方式）"
			+ "<br>")
	@RequestMapping(value = "/loginSuccess", method = RequestMethod.POST)
	public ResponseModel loginSuccess(HttpServletRequest request, HttpServletResponse response, Principal logUser) {
		// The account comes from the authenticated principal, and an empty name or an unknown
		// account ends in the same error result.
		String account = logUser.getName();
		if (StringUtils.isEmpty(account)) {
			return buildHttpReslutForException(new IllegalAccessException("not found op user!"));
		}
		UserVo user = userService.findByAccount(account);
		if (user == null) {
			return buildHttpReslutForException(new IllegalAccessException("not found op user!"));
		}
		// 查出当前用户的角色信息
		List<RoleVo> roles = roleService.findAllByUserId(user.getId());
		// Roles are attached as a set, so duplicate entries in the list collapse, and the returned
		// user carries them.
		user.setRoles(new HashSet<>(roles));
		// Scans the Set-Cookie headers already added to this response earlier in the request's
		// processing.
		Collection<String> setCookies = response.getHeaders("Set-Cookie");
		String jsession = null;
		if (setCookies != null) {
			for (String setCookie : setCookies) {
				// persistence is tested first, so a header that contains both names is handled
				// only as persistence.
				if (StringUtils.indexOf(setCookie, "persistence=") != -1) {
					// The value is the text between the first '=' and the next ';', so cookie
					// attributes are dropped: "persistence=abc; Path=/" yields "abc".
					int indexd = setCookie.indexOf("=");
					String value = StringUtils.substringBefore(setCookie.substring(indexd + 1), ";");
					response.setHeader("persistence", value);
				} else if (StringUtils.indexOf(setCookie, "JSESSIONID=") != -1) {
					// Uses the same extraction as the persistence branch, and when several
					// JSESSIONID headers match, the last one wins.
					int indexd = setCookie.indexOf("=");
					String value = StringUtils.substringBefore(setCookie.substring(indexd + 1), ";");
					jsession = value;
				}
			}
			// Lets cross-origin browser scripts read these custom headers, but only when
			// getHeaders returned a collection.
			response.setHeader("Access-Control-Expose-Headers", "JSESSIONID,persistence,Cookie");
		}
		// When no session cookie was issued in this response, it falls back to the current
		// session, and getSession() with no argument creates one if none exists.
		if (StringUtils.isBlank(jsession)) {
			HttpSession session = request.getSession();
			jsession = session.getId();
			Cookie cookie = new Cookie("JSESSIONID", jsession);
			cookie.setHttpOnly(true);
			response.addCookie(cookie);
		}
		// The session id is always echoed as a JSESSIONID header, whichever path produced it.
		response.setHeader("JSESSIONID", jsession);
		// Keyed by the account stored on the loaded user record rather than the principal name.
		userService.updateLastloginTime(user.getAccount());
		return buildHttpReslutW(user, "roles");
	}

	@ApiOperation("该方法用于检查当前浏览器的使用者是否已鉴权通过，这个鉴权方式支持多种的：典型的简单登录、CAS登录、Athor-2.0等")
	@RequestMapping(value = "/checkLogin", method = { RequestMethod.GET, RequestMethod.POST })
	public ResponseModel checkLogin() {
		// Every not-logged-in path returns the same result with no data, so callers tell a
		// logged-in user apart only by the user name in the data field.
		SecurityContext context = SecurityContextHolder.getContext();
		if (context == null) {
			return buildHttpReslut();
		}
		Authentication authentication = context.getAuthentication();
		if (authentication == null) {
			return buildHttpReslut();
		}
		String userName = authentication.getName();
		// "anonymousUser" is the default principal name of Spring Security's anonymous
		// authentication, so anonymous requests count as not logged in.
		if (StringUtils.isBlank(userName) || StringUtils.equals("anonymousUser", userName)) {
			return buildHttpReslut();
		}
		ResponseModel result = buildHttpReslut();
		result.setData(userName);
		return result;
	}

	@ApiOperation("由于后端提供的都是restful接口，并没有直接跳转的页面" + "<br>"
			+ "所以只要访问的url没有通过权限认证，就跳到这个请求上，并直接排除权限异常")
	@RequestMapping(value = "/loginFail", method = { RequestMethod.GET, RequestMethod.POST })
	public ResponseModel loginFail() {
		// Returns an error result for every call, whatever the HTTP method.
		return buildHttpReslutForException(new IllegalAccessException("用户已失效或用户名/密码错误，请检查!"));
	}
}
