/*
 * Spring Data JPA repository for export-box records with String ids. It adds two JPQL statements
 * to the inherited CRUD and Specification queries, each scoped to an executor account and a
 * project name. One pages rows by their isDelete flag. The other soft-deletes by setting isDelete
 * to true on rows where it is still false, so the rows stay in the table.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.FormDetailsExportBoxEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("FormDetailsExportBoxRepository")
public interface FormDetailsExportBoxRepository extends JpaRepository<FormDetailsExportBoxEntity, String>, JpaSpecificationExecutor<FormDetailsExportBoxEntity> {

    /**
     * 分页查询
     *
     * @param isDelete
     * @param pageable
     * @return
     */
    @Query("from FormDetailsExportBoxEntity t where t.isDelete=:isDelete and t.executor=:account and t.projectName=:projectName")
    Page<FormDetailsExportBoxEntity> queryPageByDelete(@Param("isDelete") Boolean isDelete, @Param("account") String account, @Param("projectName") String projectName, Pageable pageable);


    /**
     * 清空
     *
     * @param projectName
     * @param account
     */
    @Modifying
    @Query("update FormDetailsExportBoxEntity t set t.isDelete = true where t.isDelete = false and t.executor=:account and t.projectName=:projectName")
    void deleteAll(@Param("projectName") String projectName, @Param("account") String account);


}
