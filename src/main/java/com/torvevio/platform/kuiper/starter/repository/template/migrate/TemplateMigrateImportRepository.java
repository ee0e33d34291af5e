package com.torvevio.platform.kuiper.starter.repository.template.migrate;

import com.torvevio.platform.kuiper.entity.TemplateMigrateImportEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 模板导入服务的DAO服务定义
 *
 */
@Repository("TemplateMigrateImportRepository")
public interface TemplateMigrateImportRepository extends JpaRepository<TemplateMigrateImportEntity, String>, JpaSpecificationExecutor<TemplateMigrateImportEntity>, TemplateMigrateImportRepositoryCustom {

    /**
     * 根据code查询模板导入信息
     *
     * @param code 根据code
     * @return TemplateMigrateImportEntity
     */
    TemplateMigrateImportEntity findByCode(String code);

    /**
     * 根据ID查询 {@code TemplateMigrateImportEntity}
     *
     * @param id id
     * @return 查询结果
     */
    @Query("select distinct tmi from TemplateMigrateImportEntity tmi " +
            "left join tmi.analysisEntities where tmi.id = :id")
    TemplateMigrateImportEntity findDetailById(@Param("id") String id);
}
