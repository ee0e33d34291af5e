/*
 * Spring bean named PlatformContext that holds the service name and on/off flags for the kuiper,
 * titan and solar modules. The flags start false, and this class changes them only through its
 * setters. appName is injected from nebula.appName and is the empty string when that property is
 * absent.
 */
package com.torvevio.platform.core.common;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 
 * 该对象用于存储当前应用的服务名和各平台模块的启用状态
 * 
 */
@Component("PlatformContext")
public class PlatformContext {
  // 是否启用kuiper模块
  private boolean enableKuiper = false;
  // 是否启用titan模块
  private boolean enableTitan = false;
  // 是否启用solar模块
  private boolean enableSolar = false;
  // 微服务名字
  @Value("${nebula.appName:}")
  private String appName;

  public boolean isEnableKuiper() {
    return enableKuiper;
  }

  public void setEnableKuiper(boolean enableKuiper) {
    this.enableKuiper = enableKuiper;
  }

  public boolean isEnableTitan() {
    return enableTitan;
  }

  public void setEnableTitan(boolean enableTitan) {
    this.enableTitan = enableTitan;
  }

  public boolean isEnableSolar() {
    return enableSolar;
  }

  public void setEnableSolar(boolean enableSolar) {
    this.enableSolar = enableSolar;
  }

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }
}
