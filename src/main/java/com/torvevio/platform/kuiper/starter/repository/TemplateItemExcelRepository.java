/*
 * Spring Data derived finders for the Excel settings of template items, looked up by template id,
 * group id or item id.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.TemplateItemExcelEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

/**
 * 动态模板子表Excel信息持久层
 *
 */
@Repository
public interface TemplateItemExcelRepository extends JpaRepository<TemplateItemExcelEntity, String>, JpaSpecificationExecutor<TemplateItemExcelEntity> {

        List<TemplateItemExcelEntity> findByTemplateId(String templateId);

        List<TemplateItemExcelEntity> findByTemplateGroupId(String templateGroupId);

        /**
         * Returns null when no row exists and throws if several rows share the item id.
         */
        TemplateItemExcelEntity findByTemplateItemId(String templateItemId);
}
