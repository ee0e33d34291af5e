package com.torvevio.platform.mars.service.process;

import com.torvevio.platform.mars.service.cache.RuntimeDefinition;

import java.util.Map;

/**
 * 规则定义信息运行时服务接口。
 */
public interface RuntimeDefinitionService {

  /**
   * 根据规则编码和版本号查找对应的规则定义信息。
   * 
   * @param code
   * @param version
   * @return
   */
  public RuntimeDefinition findDetailsByCodeAndVersion(String code, String version);

  /**
   * 将规则定义信息封装到运行时规则定义体系中。
   * 
   * @param runtimeDefinition
   * @param byteContent
   * @return
   */
  public RuntimeDefinition create(RuntimeDefinition runtimeDefinition, byte[] byteContent);

  /**
   * 更改已经存在的运行时描述信息。
   * 
   * @param runtimeDefinition
   * @param byteContent
   * @return
   */
  public RuntimeDefinition update(RuntimeDefinition runtimeDefinition, byte[] byteContent);

  /**
   * 根据编码调用其规则运行器。
   * 
   * @param ruleCode
   * @param version
   * @param params
   * @return
   */
  public Object process(String ruleCode, String version, Map<String, Object> params);
}
