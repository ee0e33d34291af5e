/*
 * Gives paged reads and a bulk soft delete over ExportEntity records, scoped to one executor
 * account. On top of the standard CRUD and Specification lookups, a JPQL page query returns rows
 * with a given delete flag, newest start time first. A bulk update sets the delete flag on the
 * account's rows that are still live.
 */
package com.torvevio.platform.imports.local.repository;

import com.torvevio.platform.imports.local.entity.ExportEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The bean name given here is the one other beans inject by name. The bulk update in deleteAll
 * filters by executor alone, with no tenant condition.
 */
@Repository("ExportRepository")
public interface ExportRepository
    extends JpaRepository<ExportEntity, String>, JpaSpecificationExecutor<ExportEntity> {
  /**
   * 分页查询
   *
   * @param isDelete is_delete
   * @param account  executor
   * @param pageable pageable
   * @return page
   */
  @Query(
      "from ExportEntity t where t.isDelete=:isDelete and t.executor=:account order by t.executeStartTime desc")
  Page<ExportEntity> queryPageByDelete(
      @Param("isDelete") Boolean isDelete,
      @Param("account") String account,
      Pageable pageable);

  /**
   * 删除所有
   *
   * @param account executor
   */
  @Modifying
  @Query(
      "update ExportEntity t set t.isDelete = true where t.isDelete = false and t.executor=:account")
  void deleteAll(@Param("account") String account);
}
