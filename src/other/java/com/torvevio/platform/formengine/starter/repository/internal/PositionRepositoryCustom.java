/*
 * Declares a paged query for PositionEntity driven by a Pageable and a map of query conditions,
 * returning one Page of positions.
 */
package com.torvevio.platform.formengine.starter.repository.internal;

import com.torvevio.platform.formengine.entity.PositionEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

@Repository("PositionRepositoryCustom")
public interface PositionRepositoryCustom {
    
    /**
     * 根据分页信息分页查询岗位集合
     *
     * @param pagination 分页信息对象
     * @param conditions 条件信息对象
     * @return 岗位集合
     */
    Page<PositionEntity> queryPage(Pageable pagination, Map<String,Object> conditions);
    
}
