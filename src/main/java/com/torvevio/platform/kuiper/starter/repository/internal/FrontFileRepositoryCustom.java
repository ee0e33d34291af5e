package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.FrontFileEntity;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * Queries are built from a free-form condition map. Spring Data cannot derive these from method
 * names, so this interface is implemented by hand.
 */
@Repository(value = "FrontFileRepositoryCustom")
public interface FrontFileRepositoryCustom {

  /**
   * 根据条件分页查询文件内容
   * 
   * @param pageable 分页信息
   * @param condition 查询条件
   * @return 分页结果
   */
  public Page<FrontFileEntity> queryPage(Pageable pageable, Map<String, Object> condition);
  
  /**
   * 根据条件查询所有文件内容
   * 
   * @param condition 查询条件
   * @return 文件内容列表
   */
  public List<FrontFileEntity> findAllByConditions(Map<String, Object> condition);
}
