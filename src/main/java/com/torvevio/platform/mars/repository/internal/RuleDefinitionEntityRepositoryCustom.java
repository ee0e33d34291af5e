package com.torvevio.platform.mars.repository.internal;

import com.torvevio.platform.mars.entity.RuleDefinitionEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 规则定义 Repository 接口
 */
@Repository("RuleDefinitionEntityRepositoryCustom")
public interface RuleDefinitionEntityRepositoryCustom {

  /**
   * 根据条件查询
   * 
   * @param code
   *          编号
   * @param title
   *          标题
   * @param pageable
   *          分页参数
   * @return 返回分页
   */
  public Page<RuleDefinitionEntity> findByConditions(Pageable pageable, String code, String title);
}
