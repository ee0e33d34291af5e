package com.torvevio.platform.saturn.scan;

import com.torvevio.platform.saturn.context.SaturnContext;
import com.torvevio.platform.saturn.model.PersistentClass;

import java.util.Collection;

/**
 * 类扫描器，引擎的扫描链由一个或多个扫描器组成，每个扫描器按照上下文中的设定（例如扫描根包路径）找到并解析静态模型
 */
public interface ClassScanner {

  /**
   * 进行扫描
   *
   * @param context 静态模型产生引擎的上下文对象
   * @return 本扫描器找到的所有持久化类（静态模型）描述，没有找到时返回空集合
   */
  Collection<PersistentClass> handle(SaturnContext context);
}
