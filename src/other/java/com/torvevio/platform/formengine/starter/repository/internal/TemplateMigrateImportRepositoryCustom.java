/*
 * Declares the paged query over TemplateMigrateImportEntity records, filtered by a condition map,
 * that TemplateMigrateImportRepositoryImpl implements with a row query and a count query.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.TemplateMigrateImportEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("TemplateMigrateImportRepositoryCustom")
public interface TemplateMigrateImportRepositoryCustom {

    /**
     * 模板迁移导入记录的分页查询接口
     *
     * @param pagination
     * @param conditions
     * @return
     */
    Page<TemplateMigrateImportEntity> queryPage(Pageable pagination, Map<String,Object> conditions);
}
