package com.torvevio.platform.user.service.local.repository.internal;

import com.torvevio.platform.user.common.vo.PositionSimpleVo;
import com.torvevio.platform.user.service.local.entity.PositionEntity;

import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Repository;

/**
 * @description 岗位拓展操作仓库接口
 */
@Repository("PositionRepositoryCustom")
public interface PositionRepositoryCustom {
    /**
     * 岗位查询
     *
     * @param pageable   分页信息
     * @param conditions 查询条件
     * @return 岗位数据
     */
    Page<PositionEntity> queryPage(Pageable pageable, final Map<String, Object> conditions);

    /**
     * 根据岗位等级和条件 查询 岗位信息集合
     *
     * @param pageable   分页值
     * @param conditions 条件
     * @return 岗位信息
     */
    Page<PositionSimpleVo> findByPositionLevelAndConditions(Pageable pageable, final Map<String, Object> conditions);
}
