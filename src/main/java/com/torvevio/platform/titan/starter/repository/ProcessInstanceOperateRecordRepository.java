/*
 * Spring Data JPA repository for the operation records kept against process instances, queried by
 * engine instance id, node, task, time and the operation (button) performed.
 */
package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessInstanceOperateRecordEntity;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository("ProcessInstanceOperateRecordRepository")
public interface ProcessInstanceOperateRecordRepository
    extends JpaRepository<ProcessInstanceOperateRecordEntity, String>,
    JpaSpecificationExecutor<ProcessInstanceOperateRecordEntity> {

  /**
   * Returns the records of one instance created at or after the given time whose operation is one
   * of btns; the bound is inclusive, so a record stamped exactly at latestSubmitTime is included.
   */
  @Query("select pior from ProcessInstanceOperateRecordEntity pior " //
      + " inner join pior.processInstance piorpi "
      + "where piorpi.processInstanceId = :processInstanceId " //
      + " and pior.createTime >= :latestSubmitTime and pior.operation in :btns " //
  )
  List<ProcessInstanceOperateRecordEntity> findByProcessInstanceIdAndLatestSubmitTimeAndBtns(
      @Param("processInstanceId") String processInstanceId,
      @Param("latestSubmitTime") Date latestSubmitTime, @Param("btns") String[] btns);


  /**
   * Fetch-joins the template node so each record arrives with its node loaded; the inner join
   * drops records that have no node. Results are sorted by creation time ascending.
   */
  @Query("select pior from ProcessInstanceOperateRecordEntity pior " //
      + " inner join pior.processInstance piorpi " //
      + " inner join fetch pior.processTemplateNode piorpt "
      + "where piorpi.processInstanceId = :processInstanceId " //
      + " order by pior.createTime asc" //
  )
  Set<ProcessInstanceOperateRecordEntity> findDetailsByProcessInstanceId(
      @Param("processInstanceId") String processInstanceId);

  /**
   * Narrows to one process node by matching the node's processNodeId, meaning the node id defined
   * in the process model rather than the template node's primary key.
   */
  @Query("select pior from ProcessInstanceOperateRecordEntity pior " //
      + " inner join pior.processInstance piorpi " //
      + " inner join pior.processTemplateNode piorpt "
      + "where piorpi.processInstanceId = :processInstanceId " //
      + " and piorpt.processNodeId = :processNodeId " //
      + " order by pior.createTime asc" //
  )
  Set<ProcessInstanceOperateRecordEntity> findByProcessInstanceIdAndProcessNodeId(
      @Param("processInstanceId") String processInstanceId,
      @Param("processNodeId") String processNodeId);


  /**
   * Counts how often one account performed any of the listed operations on one task; for example,
   * zero means that user has not yet pressed any of those buttons on the task.
   */
  @Query("select count(*) from ProcessInstanceOperateRecordEntity pior " //
      + " where pior.taskId = :taskId " //
      + "and pior.operatorAccount = :userAccount " //
      + "and pior.operation in :btns "
  )
  Long countByTaskIdAndUserAccountAndBtns(@Param("taskId") String taskId,
      @Param("userAccount") String userAccount,
      @Param("btns") String[] btns);


  /**
   * Returns every record on the task whose operation is in btns, whichever account performed it.
   */
  @Query("select pior from ProcessInstanceOperateRecordEntity pior " //
      + " where pior.taskId = :taskId " //
      + "and pior.operation in :btns "
  )
  Set<ProcessInstanceOperateRecordEntity> findByTaskIdAndBtns(@Param("taskId") String taskId, @Param("btns") String[] btns);

}
