/*
 * Declares a paged page-flow search whose filter is an example PageFlowEntity.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.PageFlowEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * Unlike the map-based searches, this takes the condition first and the Pageable second.
 */
@Repository("PageFlowRepositoryCustom")
public interface PageFlowRepositoryCustom {

  /**
   * 根据条件分页查询页面流
   * 
   * @param condition 查询条件
   * @param pageable 分页信息
   * @return 分页结果
   */
  public Page<PageFlowEntity> findByConditions(PageFlowEntity condition, Pageable pageable);

}
