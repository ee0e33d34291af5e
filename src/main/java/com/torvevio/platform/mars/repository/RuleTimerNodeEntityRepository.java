package com.torvevio.platform.mars.repository;

import com.torvevio.platform.mars.entity.RuleTimerNodeEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 
 * RuleTimerNodeEntity的DAO查询操作对象
 */
@Repository("_RuleTimerNodeEntityRepository")
public interface RuleTimerNodeEntityRepository
    extends JpaRepository<RuleTimerNodeEntity, String>, JpaSpecificationExecutor<RuleTimerNodeEntity> {
  /**
   * 根据主属性：id获取完整的RuleTimerNodeEntity对象
   * 
   * @param id
   *          主属性
   * @return id对应的RuleTimerNodeEntity对象
   */
  @Query("select distinct ruleTimerNodeEntity from RuleTimerNodeEntity ruleTimerNodeEntity "
      + " where ruleTimerNodeEntity.id=:id ")
  public RuleTimerNodeEntity findDetailsById(@Param("id") String id);
}
