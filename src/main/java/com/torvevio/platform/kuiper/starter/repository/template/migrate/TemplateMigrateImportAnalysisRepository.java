package com.torvevio.platform.kuiper.starter.repository.template.migrate;

import com.torvevio.platform.kuiper.entity.TemplateMigrateImportAnalysisEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 模板导入分析服务的DAO服务定义
 */
@Repository("TemplateMigrateImportAnalysisRepository")
public interface TemplateMigrateImportAnalysisRepository extends JpaRepository<TemplateMigrateImportAnalysisEntity, String>, JpaSpecificationExecutor<TemplateMigrateImportAnalysisEntity> {

    /**
     * 查询指定TemplateMigrateImport下的分析信息
     *
     * @param importId importId
     * @return List
     */
    @Query("select distinct ae from TemplateMigrateImportAnalysisEntity ae" +
            " left join fetch ae.analysisItemEntities aea" +
            " left join fetch ae.templateMigrateImportEntity ie where ie.id = :importId order by ae.createTime desc ")
    List<TemplateMigrateImportAnalysisEntity> findByImport(@Param("importId") String importId);


    /**
     * 根据ID查询TemplateMigrateImportAnalysisEntity
     *
     * @param id id
     * @return 查询结果
     */
    @Query("from TemplateMigrateImportAnalysisEntity ae left join fetch ae.templateMigrateImportEntity ie left join fetch ae.analysisItemEntities where ae.id = :id ")
    TemplateMigrateImportAnalysisEntity findDetailById(@Param("id") String id);
}
