package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.common.vo.UserVo;
import com.torvevio.platform.user.service.local.entity.UserEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * @description 用户信息操作仓库接口
 */
@Repository("UserRepositoryCustom")
public interface UserRepositoryCustom {
    /**
     * 通过条件查询用户列表
     *
     * @param pageable 分页信息
     * @param userVo   查询条件
     * @return 用户信息列表
     */
    Page<UserEntity> findByConditions(final Pageable pageable, final UserVo userVo);
}
