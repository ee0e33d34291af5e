package com.torvevio.platform.mars.repository.internal;

import com.torvevio.platform.mars.entity.RuleTemplateNodeEntity;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 规则模板基本节点 Repository 接口
 */
@Repository("RuleTemplateNodeEntityRepositoryCustom")
public interface RuleTemplateNodeEntityRepositoryCustom {

  /**
   * 根据模板分组和状态查询节点
   *
   * @param templateGroup
   *          模板分组
   * @param status
   *          状态
   * @param type
   *          节点类型
   * @return 返回节点
   */
  public List<RuleTemplateNodeEntity> findByTemplateGroupAndStatusAndType(String templateGroup, Integer status, Integer type);
  
  /**
   * 条件查询方法
   *
   * @param pageable
   *          分页参数
   * @return 返回分页
   */
  public Page<RuleTemplateNodeEntity> findByConditions(Pageable pageable);
  
  /**
   * 根据节点类型和状态查询
   *
   * @param pageable
   *          分页数据
   * @param types
   *          存在多个节点类型
   * @param status
   *          状态
   * @param code
   *          编号
   * @param name
   *          名称
   * @return 返回分页
   */
  public Page<RuleTemplateNodeEntity> findByTypesAndStatus(Pageable pageable, Set<Integer> types,
      Integer status, String code, String name);
}
