/*
 * Declares a custom paged query over template import records, filtered by a map of optional
 * conditions, which TemplateMigrateImportRepository inherits.
 */
package com.torvevio.platform.kuiper.starter.repository.template.migrate;

import com.torvevio.platform.kuiper.entity.TemplateMigrateImportEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 模板导入服务自定义接口
 */
@Repository("TemplateMigrateImportRepositoryCustom")
public interface TemplateMigrateImportRepositoryCustom {

    Page<TemplateMigrateImportEntity> queryPage(Pageable pageable, Map<String, Object> conditions);
}
