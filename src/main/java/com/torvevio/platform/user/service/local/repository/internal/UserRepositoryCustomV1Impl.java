/*
 * Pages users, newest first, through HqlConditions. A null userVo or all-empty fields apply no
 * filter.
 */
package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.user.service.local.entity.UserEntity;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * UserRepositoryCustom 的实现：account、userName、phone 模糊匹配，useStatus、gender、idcard 等于匹配
 */
public class UserRepositoryCustomV1Impl implements UserRepositoryCustom {

  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public Page<UserEntity> findByConditions(Pageable pageable, UserVo userVo) {
    // Without a userVo the builder stays at its 1=1 start, so every user is paged.
    HqlConditions hql = new HqlConditions();
    if (userVo != null) {
      // The like fields match anywhere in the value, while the eq fields need an exact match. A
      // blank string on any field is skipped.
      hql.like("u.account", "account", userVo.getAccount())
          .like("u.userName", "userName", userVo.getUserName())
          .like("u.phone", "phone", userVo.getPhone())
          .eq("u.useStatus", "useStatus", userVo.getUseStatus())
          .eq("u.gender", "gender", userVo.getGender())
          .eq("u.idcard", "idcard", userVo.getIdcard());
    }
    return hql.page(entityManager, "select u from UserV1Entity u", "select count(u) from UserV1Entity u",
        " order by u.createTime desc", pageable);
  }
}
