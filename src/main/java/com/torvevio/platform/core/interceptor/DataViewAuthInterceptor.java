package com.torvevio.platform.core.interceptor;

/**
 * 数据视图权限拦截器：数据权限配置的拦截器（类名或spring bean名）在数据视图执行前被调用，
 * 可以查看并修改当前的执行上下文
 */
public interface DataViewAuthInterceptor {

  /**
   * 拦截处理
   *
   * @param context 当前执行上下文
   */
  void intercept(Object context);
}
