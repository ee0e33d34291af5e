package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.service.local.entity.UserGroupEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * @description 用户分组分页查询
 */
@Repository("UserGroupRepositoryCustom")
public interface UserGroupRepositoryCustom {
    /**
     * 用户分组查询
     *
     * @param pageable   分页信息
     * @param conditions 查询条件
     * @return 用户分组数据
     */
    Page<UserGroupEntity> queryPage(Pageable pageable, final Map<String, Object> conditions);
}
