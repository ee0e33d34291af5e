package com.torvevio.platform.security.sdk.event;

import java.util.List;
import java.util.Set;

import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

/**
 * Unlike AuthenticationUserEventListener, role lookup here also gets every request mapping of the
 * application, alongside account and subsystem.
 */
public interface AuthenticationRbacEventListener {
  
  /**
   * 根据第三方的对角色授权的具体实现，获取当前登录用户所具备的所有角色列表
   * 
   * @param allRequestMappings 请求项目所具备的所有的URL信息列表
   * @param account 用户名
   * @param subSystemCode 子系统编码
   * @return 角色编码列表
   */
  Set<String> onRequestRoleCodes(List<RequestMappingInfo> allRequestMappings, String account, String subSystemCode);

  /**
   * 获取指定忽略方法级验证的角色编码
   * 
   * @return
   */
  Set<String> onRequestIgnoreMethodCheckRoles();
}
