package com.torvevio.platform.dictionary.service.local.repository;

import com.torvevio.platform.dictionary.service.local.entity.DictImportEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 字典的导入记录 DAO
 *
 */
@Repository
public interface DictImportRepository extends JpaRepository<DictImportEntity, String>, JpaSpecificationExecutor<DictImportEntity> {

  /**
   * 导入记录详情，级联导入明细
   *
   * @param id 导入记录ID
   * @return 导入记录
   */
  @Query("select di from DictImportEntity di left join fetch di.detail where di.id = :id")
  DictImportEntity findDetailsById(@Param("id") String id);
}
