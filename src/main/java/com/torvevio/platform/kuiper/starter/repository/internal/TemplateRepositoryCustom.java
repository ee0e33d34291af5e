package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.TemplateEntity;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * TemplateRepository extends this interface, so these hand-built queries are exposed alongside the
 * derived and annotated ones.
 */
@Repository(value = "TemplateRepositoryCustom")
public interface TemplateRepositoryCustom {

  /**
   * 方法描述：根据查询条件，查询所有的结果
   *
   * @param pageable - Pageable 分页请求对象
   * @param condition - Map<String, Object> 查询的条件集合
   * @return Page<TemplateEntity> 查询的结果信息
   */
  public Page<TemplateEntity> findByConditions(Pageable pageable, Map<String, Object> condition);
  
  /**
   * 方法描述：查询所有符合条件的模板
   *
   * @param condition 查询条件
   * @return 模板集合
   */
  public List<TemplateEntity> findAllByConditions(TemplateEntity condition);
}
