package com.torvevio.platform.core.service.script.persistent;

/**
 * 已编译groovy脚本对象的保存服务（以脚本编号为名），避免每次执行都重新编译
 */
public interface PeristentGroovyClassService {

  /**
   * 按名称查询已编译的脚本对象，没有时返回null
   */
  Object findByClassName(String className);

  /**
   * 保存已编译的脚本对象
   */
  void save(String className, Object groovyObject);

  /**
   * 删除已编译的脚本对象（脚本内容变化后需要重新编译）
   */
  void delete(String className);
}
