/*
 * Reads and soft-deletes import tasks (FormDetailsImportBoxEntity rows) for one executor account
 * within one project. Each paging query uses the same filter for its row query and its count
 * query, so the page total matches the page contents. The second paging query also filters on
 * execute result codes. The bulk update marks live tasks as deleted rather than removing rows.
 * More query methods come from FormDetailsImportBoxRepositoryCustom.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 表单明细导入盒子（导入任务）的数据层
 */
@Repository("FormDetailsImportBoxRepository")
public interface FormDetailsImportBoxRepository extends JpaRepository<FormDetailsImportBoxEntity, String>, JpaSpecificationExecutor<FormDetailsImportBoxEntity>, FormDetailsImportBoxRepositoryCustom {

    /**
     * Passing isDelete false lists live tasks and true lists soft-deleted ones; the query has no
     * order by, so any sorting comes only from the Pageable.
     */
    @Query(value = "from FormDetailsImportBoxEntity t where t.isDelete=:isDelete and t.executor=:account and t.projectName=:projectName",
        countQuery = "select count(t) from FormDetailsImportBoxEntity t where t.isDelete=:isDelete and t.executor=:account and t.projectName=:projectName")
    Page<FormDetailsImportBoxEntity> queryPageByDelete(@Param("isDelete") Boolean isDelete, @Param("account") String account, @Param("projectName") String projectName, Pageable pageable);

    /**
     * The results array is expanded into the in-list, so {1, 2} keeps tasks whose execute result
     * is 1 or 2, still limited to that executor, project and delete flag.
     */
    @Query(value = "from FormDetailsImportBoxEntity t where t.executeResult in (:results) and t.isDelete=:isDelete and t.executor=:account and t.projectName=:projectName",
        countQuery = "select count(t) from FormDetailsImportBoxEntity t where t.executeResult in (:results) and t.isDelete=:isDelete and t.executor=:account and t.projectName=:projectName")
    Page<FormDetailsImportBoxEntity> queryPageByDeleteAndExecuteResult(@Param("results") Integer[] results, @Param("isDelete") Boolean isDelete, @Param("account") String account, @Param("projectName") String projectName, Pageable pageable);

    /**
     * This overloads JpaRepository.deleteAll with scoping parameters and runs as a bulk JPQL
     * update, setting isDelete true only on rows still false. As a bulk update it needs an active
     * transaction and bypasses entities already loaded in the persistence context, which keep
     * their old flag until reloaded.
     */
    @Modifying
    @Query("update FormDetailsImportBoxEntity t set t.isDelete = true where t.isDelete = false and t.executor=:account and t.projectName=:projectName")
    void deleteAll(@Param("projectName") String projectName, @Param("account") String account);
}
