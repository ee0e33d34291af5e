package com.torvevio.platform.rbac.server.starter.repository.internal;

import com.torvevio.platform.user.common.vo.PositionLevelSimpleVo;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * 角色职级中间表复杂关系处理接口
 */
@Repository(value="RolePositionLevelMappingRepositoryCustom")

public interface RolePositionLevelMappingRepositoryCustom {

    /**
     * 职级信息查询
     */
    Page<PositionLevelSimpleVo> findByConditions(Map<String, Object> conditions, Pageable pageable);

    /**
     * 根据职级编码查询职级信息
     * @param positionLevelCode 职级编码
     */
    List<PositionLevelSimpleVo> findDetailsByPositionLevelCode(@Param("positionLevelCode") String positionLevelCode);
}
