/*
 * Spring Data JPA repository for the check sub-items of a work-order check record, adding a lookup
 * of all items that belong to one record.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessCheckRecordItemEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 工单校验记录的校验子单对象的Repository接口
 *
 */
@Repository("ProcessCheckRecordItemRepository")
public interface ProcessCheckRecordItemRepository extends JpaRepository<ProcessCheckRecordItemEntity, String>, JpaSpecificationExecutor<ProcessCheckRecordItemEntity> {

    /**
     * Inner-joins each item to its owning record and filters on the record id, so items with no
     * record never match; an unknown id gives an empty set.
     */
    @Query("select i from ProcessCheckRecordItemEntity i " +
            "inner join i.processCheckRecord r " +
            "where r.id = :recordId ")
    Set<ProcessCheckRecordItemEntity> findByRecordId(@Param("recordId") String recordId);
}
