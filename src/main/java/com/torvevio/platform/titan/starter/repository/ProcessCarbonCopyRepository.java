package com.torvevio.platform.titan.starter.repository;

import com.torvevio.platform.titan.starter.entity.ProcessCarbonCopyEntity;
import com.torvevio.platform.titan.starter.repository.internal.ProcessCarbonCopyRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 抄送记录的Repository接口
 *
 */
@Repository("ProcessCarbonCopyRepository")
public interface ProcessCarbonCopyRepository extends JpaRepository<ProcessCarbonCopyEntity, String>,
    JpaSpecificationExecutor<ProcessCarbonCopyEntity>, ProcessCarbonCopyRepositoryCustom {

  /**
   * 流程实例中发给指定接收人编码（之一）的抄送记录
   */
  @Query("select pcc from ProcessCarbonCopyEntity pcc inner join pcc.processInstance pi inner join pcc.receiveAssignment pcca "
      + " where pi.processInstanceId = :processInstanceId and pcca.assignment in :assignments")
  List<ProcessCarbonCopyEntity> findByProcessInstanceIdAndAssignments(@Param("processInstanceId") String processInstanceId,
      @Param("assignments") List<String> assignments);
}
