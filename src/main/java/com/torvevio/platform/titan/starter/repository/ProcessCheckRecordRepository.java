package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessCheckRecordEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 流程检测记录的Repository接口
 *
 */
@Repository("ProcessCheckRecordRepository")
public interface ProcessCheckRecordRepository
    extends JpaRepository<ProcessCheckRecordEntity, String>, JpaSpecificationExecutor<ProcessCheckRecordEntity> {

  /**
   * 流程模版的检测记录，最新的在前
   */
  @Query("select r from ProcessCheckRecordEntity r inner join r.processTemplate pt where pt.id = :templateId order by r.createTime desc")
  List<ProcessCheckRecordEntity> findByTemplateId(@Param("templateId") String templateId);

  /**
   * 检测记录及其模版、检测明细
   */
  @Query("select distinct r from ProcessCheckRecordEntity r inner join fetch r.processTemplate pt "
      + " left join fetch r.processCheckRecordItems ri where r.id = :id")
  ProcessCheckRecordEntity findDetailById(@Param("id") String id);
}
