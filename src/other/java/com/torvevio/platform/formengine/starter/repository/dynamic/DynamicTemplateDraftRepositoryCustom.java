package com.torvevio.platform.formengine.starter.repository.dynamic;

import org.springframework.stereotype.Repository;

/**
 * 表单模板持久化层动态操作层
 *
 */
@Repository("DynamicTemplateDraftRepositoryCustom")
public interface DynamicTemplateDraftRepositoryCustom {
}
