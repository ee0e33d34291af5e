package com.torvevio.platform.kuiper.starter.repository.template.migrate;

import com.torvevio.platform.kuiper.entity.TemplateMigrateImportAnalysisItemEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 模板导入分析明细服务的DAO服务定义
 *
 */
@Repository("TemplateMigrateImportAnalysisItemRepository")
public interface TemplateMigrateImportAnalysisItemRepository extends JpaRepository<TemplateMigrateImportAnalysisItemEntity, String>, JpaSpecificationExecutor<TemplateMigrateImportAnalysisItemEntity> {

    /**
     * 查询TemplateMigrateImportAnalysisEntity下的TemplateMigrateImportAnalysisItemEntity
     *
     * @param id id
     * @return 结果
     */
    @Query("from TemplateMigrateImportAnalysisItemEntity item  left join fetch item.analysisEntity ae where ae.id = :analysisId")
    List<TemplateMigrateImportAnalysisItemEntity> findByAnalysisEntity(@Param("analysisId") String id);
}
