/*
 * Gives tenant-scoped queries over ImportEntity records. Paged reads filter by delete flag,
 * executor account and tenant, optionally narrowed to a set of executeResult values, always newest
 * start time first. A bulk update soft-deletes the account's live rows in one tenant, and a
 * derived query returns the latest record for a code.
 */
package com.torvevio.platform.imports.local.repository;

import com.torvevio.platform.imports.local.entity.ImportEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("ImportRepository")
public interface ImportRepository
        extends JpaRepository<ImportEntity, String>, JpaSpecificationExecutor<ImportEntity> {

    /**
     * This query has no executeResult filter, so it returns records in every result state for this
     * executor and tenant.
     */
    @Query("from ImportEntity t where t.isDelete=:isDelete and t.executor=:account and t.tenantCode=:tenantCode order by t.executeStartTime desc")
    Page<ImportEntity> queryPageByDelete(
            @Param("isDelete") Boolean isDelete,
            @Param("account") String account,
            @Param("tenantCode") String tenantCode, Pageable pageable);

    /**
     * The executeResult array is bound to the IN list. For example, {1, 3} returns rows whose
     * result is either 1 or 3. The array is the first parameter here, unlike in the other queries.
     */
    @Query("from ImportEntity t where t.isDelete=:isDelete and t.executor=:account and t.tenantCode=:tenantCode and t.executeResult in (:executeResult) order by t.executeStartTime desc")
    Page<ImportEntity> queryPageByDeleteAndExecuteResult(@Param("executeResult") Integer[] executeResult, @Param("isDelete") Boolean isDelete,
                                                         @Param("account") String account,
                                                         @Param("tenantCode") String tenantCode, Pageable pageable);

    /**
     * This is a bulk JPQL update, so the caller must hold a transaction. Rows already marked
     * deleted are skipped, and entities already loaded in the persistence context do not see the
     * change.
     */
    @Modifying
    @Query("update ImportEntity t set t.isDelete = true where t.isDelete = false and t.executor=:account and t.tenantCode=:tenantCode")
    void deleteAll(@Param("account") String account, @Param("tenantCode") String tenantCode);

    /**
     * 根据编号获取最后一次执行记录
     *
     * @param code       编号
     * @param tenantCode 租户编码
     * @return 执行记录
     */
    ImportEntity findTopByCodeAndTenantCodeOrderByExecuteStartTimeDesc(String code, String tenantCode);
}
