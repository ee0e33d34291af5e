package com.torvevio.platform.kuiper.starter.repository.dynamic;

import org.springframework.stereotype.Repository;

/**
 * <p>
 * Title: DynamicTemplateDraftRepositoryCustom
 * </p>
 * <p>
 * Description: 动态模板草稿的自定义数据操作接口
 * </p>
 * 
 */
@Repository(value = "DynamicTemplateDraftRepositoryCustom")
public interface DynamicTemplateDraftRepositoryCustom {

}
