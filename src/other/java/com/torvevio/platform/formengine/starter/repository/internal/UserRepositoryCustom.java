/*
 * Declares a paged user lookup filtered by a map of optional conditions, registered as a Spring
 * repository bean under a fixed name.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.UserEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("UserRepositoryCustom")
public interface UserRepositoryCustom {

  /**
   * 根据特定条件查询用户信息
   * 
   * @param userEntityPage
   *          分页对象
   * @param conditions
   *          查询参数
   * @return 实体分页
   */
  Page<UserEntity> queryPage(Pageable userEntityPage, Map<String, Object> conditions);
}
