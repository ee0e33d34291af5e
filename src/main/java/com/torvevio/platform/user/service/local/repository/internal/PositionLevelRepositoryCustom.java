package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.service.local.entity.PositionLevelEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * @description 岗位等级分页条件查询
 */
@Repository("PositionLevelRepositoryCustom")
public interface PositionLevelRepositoryCustom {

    /**
     * 根据条件查询岗位等级
     *
     * @param pageable   分页集合
     * @param conditions 条件
     * @return 岗位等级实体、分页集合
     */
    Page<PositionLevelEntity> findByConditions(Pageable pageable, Map<String, Object> conditions);
}
