package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.common.vo.UserExtendDetailVo;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * 用户信息扩展的自定义查询
 */
public interface UserExtendEntityRepositoryCustom {

  /**
   * 按条件分页查询用户扩展信息，每个用户的每条关联关系为一行
   *
   * @param condition 查询条件
   * @param pageable 分页信息
   */
  Page<UserExtendDetailVo> findByConditions(UserExtendDetailVo condition, Pageable pageable);
}
