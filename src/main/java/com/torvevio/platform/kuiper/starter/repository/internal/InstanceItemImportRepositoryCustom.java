/*
 * Declares custom queries for import records: a paged search driven by a condition map and a
 * dynamic item query.
 */
package com.torvevio.platform.kuiper.starter.repository.internal;

import com.torvevio.platform.kuiper.entity.InstanceItemImportEntity;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository(value = "InstanceItemImportRepositoryCustom")
public interface InstanceItemImportRepositoryCustom {

  /**
   * 根据条件分页查询导入记录
   * 
   * @param pageable 分页信息
   * @param condition 查询条件
   * @return 分页结果
   */
  public Page<InstanceItemImportEntity> queryPage(Pageable pageable, Map<String, Object> condition);

  /**
   * Takes a list of titles plus strategy, file type and advanced strategy values. The element type
   * is left open (List<?>), so callers must cast to whatever the implementation returns.
   */
  List<?> queryDynamicItems(List<String> titles, String strategy, String fileType, String advancedStrategy);

}
