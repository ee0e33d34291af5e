package com.torvevio.platform.security;

import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

// TEMPORARY: user v1 code generators until main registers core's (branch corestart); removed then
@TestConfiguration
public class TmpCodeGen {
  @Bean
  public com.torvevio.platform.user.common.service.UserModelCodeGenerateService tmpUserCodes() {
    return new com.torvevio.platform.user.common.service.UserModelCodeGenerateService() {};
  }
  @Bean
  public com.torvevio.platform.rbac.server.service.RbacModelCodeGenerateService tmpRbacCodes() {
    return new com.torvevio.platform.rbac.server.service.RbacModelCodeGenerateService() {};
  }
}
