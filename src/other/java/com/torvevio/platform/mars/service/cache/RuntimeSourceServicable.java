/*
 * Runtime carrier for a service source, holding only the method name that AbstractRuntimeService
 * copies from the template's service source entity.
 */
package com.torvevio.platform.mars.service.cache;

/**
 * 服务源的运行时数据中转。
 */
public class RuntimeSourceServicable extends RuntimeSource {
  /**
   * 服务源指定的方法
   */
  private String servicableMethod;

  public String getServicableMethod() {
    return servicableMethod;
  }

  public void setServicableMethod(String servicableMethod) {
    this.servicableMethod = servicableMethod;
  }

}
