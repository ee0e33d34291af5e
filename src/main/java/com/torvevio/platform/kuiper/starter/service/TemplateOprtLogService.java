/*
 * Creates operation log entries for templates and lists one template's entries as a Set, so the
 * return type implies no order.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.TemplateOprtLogEntity;

import java.util.Set;

/**
 * <p>
 * 模板操作记录信息服务层接口
 * </p>
 */
public interface TemplateOprtLogService {

  public Set<TemplateOprtLogEntity> findByTemplateId(String templateId);

  /**
   * 为指定的模板，新增对应的模板操作记录信息
   * 
   * @param templateOprtLog
   *          对应的模板新建信息
   */
  public TemplateOprtLogEntity create(TemplateOprtLogEntity templateOprtLog);
}
