package com.torvevio.platform.security.sdk.event;

import java.util.List;
import java.util.Set;

import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * Unlike AuthenticationUserEventListener, role lookup here also gets the request mappings matching
 * the current request, alongside the tenant code and the HTTP method.
 */
public interface AuthenticationRbacEventListener {
  
  /**
   * 根据第三方的对角色授权的具体实现，获取当前登录用户所具备的所有角色列表
   * 
   * @param allRequestMappings 与当前请求匹配的URL信息列表
   * @param tenantCode 当前登录者的租户编码
   * @param httpMethod 当前请求的HTTP方法
   * @return 角色编码列表
   */
  Set<String> onRequestRoleCodes(List<RequestMappingInfo> allRequestMappings, String tenantCode, String httpMethod);

  /**
   * 获取指定忽略方法级验证的角色编码
   * 
   * @return
   */
  Set<String> onRequestIgnoreMethodCheckRoles();
}
