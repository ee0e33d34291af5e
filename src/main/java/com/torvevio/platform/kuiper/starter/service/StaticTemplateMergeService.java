/*
 * Declares one operation that merges a static template described by a StaticTemplateMergeModel and
 * returns the resulting TemplateEntity.
 */
package com.torvevio.platform.kuiper.starter.service;

import com.torvevio.platform.kuiper.entity.TemplateEntity;
import com.torvevio.platform.kuiper.starter.model.StaticTemplateMergeModel;

/**
 * 静态模板合并的服务
 */
public interface StaticTemplateMergeService {

	public TemplateEntity merge(StaticTemplateMergeModel model);
}
