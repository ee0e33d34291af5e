package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.ListTemplateEntity;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * Queries are built by hand from a condition map or an example entity, which Spring Data cannot
 * derive.
 */
@Repository(value = "ListTemplateRepositoryCustom")
public interface ListTemplateRepositoryCustom {

  /**
   * 根据条件分页查询列表模版
   * 
   * @param pageable 分页信息
   * @param condition 查询条件
   * @return 分页结果
   */
  public Page<ListTemplateEntity> findByConditions(Pageable pageable, Map<String, Object> condition);
  
  /**
   * 方法描述：根据条件查询所有列表模版
   *
   * @param listTemplateEntity 查询条件
   * @return 列表模版集合
   */
  public List<ListTemplateEntity> findAllByConditions(ListTemplateEntity listTemplateEntity);
  
}
