package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.InstanceEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 动态可以自定义的接口操作对象
 * 
 *
 */
@Repository(value = "InstanceRepositoryCustom")
public interface InstanceRepositoryCustom {

  /**
   * 根据模板id分页查询实例
   * 
   *
   * @param templateId 模板id
   * @param pageable 分页信息
   * @return 分页结果
   */
  public Page<InstanceEntity> findByTemplateId(String templateId, Pageable pageable);

}
