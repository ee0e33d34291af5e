/*
 * Declares the paged condition-map search over instance views that InstanceViewRepositoryImpl
 * implements.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.InstanceViewEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * Condition keys read by the implementation are code, instanceId, templateName, cversion, domain,
 * projectName, beginCreateTime, endCreateTime and userName.
 */
@Repository(value = "InstanceViewRepositoryCustom")
public interface InstanceViewRepositoryCustom {

  /**
   * 根据条件分页查询实例视图
   * 
   * @param pageable 分页信息
   * @param condition 查询条件
   * @return 分页结果
   */
  public Page<InstanceViewEntity> queryPage(Pageable pageable, Map<String, Object> condition);

}
