package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.UserGroupEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 用户组仓库自定义类
 */
@Repository("UserGroupRepositoryCustom")
public interface UserGroupRepositoryCustom {

  /**
   * 用户组分页查询
   * 
   * @param pageable
   *          分页对象
   * @param conditions
   *          查询条件
   * @return 分页对象
   */
  Page<UserGroupEntity> queryPage(Pageable pageable, Map<String, Object> conditions);
}
