/*
 * Pages through the detail rows stored under one form-details import box, for one project.
 */
package com.torvevio.platform.kuiper.starter.repository;

import com.torvevio.platform.kuiper.entity.FormDetailsImportBoxDetailsEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 表单明细导入盒子中出错明细的数据层
 */
@Repository("FormDetailsImportBoxDetailsRepository")
public interface FormDetailsImportBoxDetailsRepository extends JpaRepository<FormDetailsImportBoxDetailsEntity, String>, JpaSpecificationExecutor<FormDetailsImportBoxDetailsEntity> {

    /**
     * Rows come back ordered by rowNum, while the countQuery gives the total without the ordering.
     * A null projectName matches nothing, since JPQL equality with null is never true. A page past
     * the last one yields empty content with the same total.
     */
    @Query(value = "from FormDetailsImportBoxDetailsEntity d where d.formDetailsImportBoxEntity.id = :boxId and d.projectName = :projectName order by d.rowNum",
        countQuery = "select count(d) from FormDetailsImportBoxDetailsEntity d where d.formDetailsImportBoxEntity.id = :boxId and d.projectName = :projectName")
    Page<FormDetailsImportBoxDetailsEntity> findByFormDetailsImportBoxId(@Param("boxId") String boxId, @Param("projectName") String projectName, Pageable pageable);
}
