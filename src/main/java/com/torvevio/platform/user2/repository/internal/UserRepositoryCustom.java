package com.torvevio.platform.user2.repository.internal;

import com.torvevio.platform.user2.entity.UserEntity;
import com.torvevio.platform.user2.sdk.dto.UserConditionDto;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * 用户管理扩展 Jpa 持久化 Repository 声明
 * 
 */
@Repository(value = "UserRepositoryCustom")
public interface UserRepositoryCustom {

    /**
     * 匹配查询器分页查询用户
     * 
     * @param conditions 对用户信息进行过滤过查询
     * @param pageable   当前查询的分页信息
     * @return 返回分页数据后的已经过滤的用户信息
     */
    Page<UserEntity> findByConditions(Pageable pageable, UserConditionDto conditions);
    
    /**
     * 根据条件查询用户集合
     * @param conditions
     * @return
     */
    List<UserEntity> findByConditions(UserConditionDto conditions);
}
