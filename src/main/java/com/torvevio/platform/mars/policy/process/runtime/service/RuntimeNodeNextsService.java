package com.torvevio.platform.mars.policy.process.runtime.service;

import com.torvevio.platform.mars.policy.process.cache.RuntimeDefinition;
import com.torvevio.platform.mars.policy.process.cache.RuntimeNodeNexts;

import java.util.Set;

/**
 * 运行期连线的查询服务
 */
public interface RuntimeNodeNextsService {

  /**
   * 在指定的运行期定义中，查找所有以指定节点为目标节点的（正常）连线
   * @param definition 运行期定义
   * @param endCode 目标节点编号
   * @return 指向该节点的连线，没有时为空集合
   */
  Set<RuntimeNodeNexts> findByEndCode(RuntimeDefinition definition, String endCode);
}
