/*
 * Service contract for scripts. Create and update take the metadata and the script text as
 * separate arguments. Lookups go by id, by name or by paging conditions. invoke runs scripts
 * chained by id over one shared parameter map and may throw InvokeProxyException.
 */
package com.torvevio.platform.script.service;

import com.torvevio.platform.core.service.invoke.InvokeProxyException;
import com.torvevio.platform.script.event.ScriptVo;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 脚本服务：保存脚本（内容写入文件存储），查询脚本，并以groovy执行一个或多个脚本
 */
public interface ScriptVoService {

  /**
   * 创建脚本，脚本名称不能重复
   */
  ScriptVo create(ScriptVo scriptVo, String scriptContent);

  /**
   * 修改脚本信息和脚本内容
   */
  ScriptVo update(ScriptVo scriptVo, String scriptContent);

  /**
   * 按名称（和语言）分页查询脚本
   */
  Page<ScriptVo> findByConditions(Pageable pageable, String name, String language);

  /**
   * Returns one script's metadata by id; the script text is read separately through
   * findContentById.
   */
  ScriptVo findById(String scriptId);

  /**
   * Looks up by the script name, which create keeps unique.
   */
  ScriptVo findByName(String name);

  /**
   * 按脚本名称读取脚本内容
   */
  String findContentByName(String scriptName);

  /**
   * 按脚本编号读取脚本内容
   */
  String findContentById(String scriptId);

  /**
   * 依次执行给定的脚本，前一个脚本的结果并入后一个脚本的入参，返回最终的参数集合
   */
  Map<String, Object> invoke(String[] scriptIds, Map<String, Object> params) throws InvokeProxyException;
}
