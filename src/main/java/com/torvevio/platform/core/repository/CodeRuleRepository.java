/*
 * Spring Data repository for CodeRuleEntity keyed by string id. It offers lookups by rule code or
 * name, counting and fetching by id arrays, and bulk loads that fetch the script association in
 * the same query. Custom methods come from CodeRuleRepositoryCustom.
 */
package com.torvevio.platform.core.repository;

import com.torvevio.platform.core.entity.CodeRuleEntity;
import com.torvevio.platform.core.repository.internal.CodeRuleRepositoryCustom;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 编码规则 repository
 */
@Repository("CodeRuleRepository")
public interface CodeRuleRepository extends JpaRepository<CodeRuleEntity, String>, JpaSpecificationExecutor<CodeRuleEntity>, CodeRuleRepositoryCustom {

  CodeRuleEntity findByRuleCode(String ruleCode);

  CodeRuleEntity findByRuleName(String ruleName);

  /**
   * Counts rows, not array entries: ids {a, a, b} with both rows present gives 2.
   */
  @Query("select count(c) from CodeRuleEntity c where c.id in (:ids)")
  int countByIds(@Param("ids") String[] ids);

  @Query("select distinct c from CodeRuleEntity c left join fetch c.script where c.id in (:ids)")
  List<CodeRuleEntity> findDetailsByIds(@Param("ids") String[] ids);

  @Query("select distinct c from CodeRuleEntity c left join fetch c.script")
  List<CodeRuleEntity> findAllWithScript();
}
