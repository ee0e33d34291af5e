package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.user2.entity.UserGroupEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * @class UserGroupRepositoryCustom
 * @description 自定义DAO
 */
@Repository(value = "UserGroupRepositoryCustom")
public interface UserGroupRepositoryCustom {

    /**
     * 根据条件查询
     * 
     * @param qvo
     * @return
     */
    Page<UserGroupEntity> queryPage(Pageable pageable, Map<String, Object> qvo);

}
